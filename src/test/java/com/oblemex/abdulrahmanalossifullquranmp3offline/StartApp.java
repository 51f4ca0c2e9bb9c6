/*
 * Order matters here. The player's media info and both service bindings are set up before any
 * activity exists, so the first screen's intents reach those instances. The screen is then built
 * from the intent the launcher's click started. runUntil keeps the work going until the screen
 * shows rows and the player is playing, and only then is the output printed.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host here, Robolectric, and prints what the launcher shows, then opens
 * the first listed screen by the launcher's click and prints its title, its rows and what the
 * player plays. The host's part alone is done here: it runs the services that the app starts,
 * binds to AudioService to read its state (and to AudioCacheService, so that the intents started
 * for either reach its bound instance), and its media player takes any file as one of ten
 * minutes. Not a test: run by the README's start command alone (`mvn test -Dtest=StartApp`).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Every source reports a duration of 600000 ms, which is ten minutes, and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Host host = new Host();
        // Kept so that its state and current item can be printed at the end.
        AudioService player = host.bind(AudioService.class);
        host.bind(AudioCacheService.class);
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(android.R.id.list);
        System.out.println("== " + launcher.getTitle() + " ==");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println((i + 1) + ". " + list.getAdapter().getItem(i));
        }

        shadowOf(list).performItemClick(0);
        // The intent the click produced, with whatever extras the launcher put on it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Built from that same intent so the screen receives the extras. SCREENS[0] must be an
        // AndromoActivity subclass, or asSubclass throws.
        AndromoActivity screen = Robolectric.buildActivity(MainActivity.SCREENS[0].asSubclass(AndromoActivity.class), intent).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Without this wait the prints could see an empty list or a player that has not started.
        host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0 && player.isPlaying());
        System.out.println();
        System.out.println("== " + screen.getSupportActionBar().getTitle() + " ==");
        // The cast assumes the screen's recycler always uses a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println((i + 1) + ". " + adapter.getItem(i).title + " - " + adapter.getItem(i).description);
        }
        System.out.println("Player: " + player.getPlaybackState() + ", " + player.getCurrentItem().title);
    }
}
