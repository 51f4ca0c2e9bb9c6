/*
 * Robolectric tests that drive the screen-606238 playlist manager service with EXPAND, LOAD and
 * CANCEL intents and check the local broadcasts it sends back. setUp registers one receiver for
 * five broadcast actions on the local broadcast manager. send builds a fresh manager for each call
 * and hands it the intents, then idles the main looper so the queued broadcasts reach the list.
 * State carries between calls within a test through the manager's static current playlist and the
 * saved JSON file in the app's files directory. The last test has an AudioService PLAY wait on
 * screen 606498's manager until an expansion finishes.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Screen 606238's PlaylistManager, driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are appended to this prefix, so send strips it plus "broadcast."
     * to get short names such as "PLAYLIST_SAVED".
     */
    private static final String ACTION = "com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606238.PlaylistManager.";
    private static final String EXTRA = "com.oblemex.abdulrahmanalossifullquranmp3offline.PlaylistManager.extra.";
    /**
     * The manager saves this file under context.getFilesDir(), which is where
     * staleMissingAndCancelled ages and deletes it.
     */
    private static final String FILE = "Audio606238_playlist.json";
    private static final String PATH = "Audio606238/playlist_1045840_715513_606238";

    /**
     * The receiver fills this list on the main looper, and each send clears it first, so a result
     * holds only that call's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + b);
        }
        // Every category on an intent must be in the filter, so this lets broadcasts that carry
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one intent through a fresh manager, as IntentService does, and returns its broadcasts. */
    private List<String> send(Intent... intents) {
        broadcasts.clear();
        // A new manager per call mirrors how IntentService handles work, so one call's cancel flag
        // cannot leak into the next.
        Audio606238_PlaylistManager manager = Robolectric.buildService(Audio606238_PlaylistManager.class).create().get();
        for (Intent intent : intents) {
            // CANCEL goes through onStartCommand rather than the worker path, so a later intent on
            // the same manager sees it, as in send(cancel, loadIntent(0)).
            if (intent.getAction().endsWith("CANCEL")) {
                manager.onStartCommand(intent, 0, 1);
            }
            else {
                manager.onHandleIntent(intent);
            }
        }
        // LocalBroadcastManager posts deliveries to the main looper, so without idling it the list
        // would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // For example, broadcast.PLAYLIST_NOT_LOADED with STATUS "STALE" becomes
            // "PLAYLIST_NOT_LOADED STALE", and a broadcast with no status keeps just its name.
            names.add(b.getAction().substring(ACTION.length() + "broadcast.".length()) + ((status != null) ? " " + status : ""));
        }
        return names;
    }

    private Intent expandIntent() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = PATH;
        // The expander's built playlist becomes the current one, which is why the expanded result
        // keeps PATH as its folder.
        Audio606238_PlaylistManager.setCurrentPlaylist(expander.build());
        return new Intent(ACTION + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio606238_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio606238_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio606238_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio606238_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The max age is in milliseconds; the tests pass 86400000, which is one day.
     */
    private Intent loadIntent(long maxAge) {
        return new Intent(ACTION + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandsTheArraysSavesAndLoadsBack() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio606238_track_types, R.array.Audio606238_track_files));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expandIntent()));
        Playlist expanded = Audio606238_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals(PATH, expanded.folder);
        assertEquals("Track 2", expanded.getItem(1).title);
        assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(2).isCacheable() && expanded.getItem(3).type.isLiveStream());
        assertEquals(PlaylistStatus.SAVED, Audio606238_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // The current playlist is cleared so the loaded copy can only have come from the saved
        // file.
        Audio606238_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), send(loadIntent(86400000L)));
        Playlist loaded = Audio606238_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(PATH, loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Audio606238_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void staleMissingAndCancelled() {
        send(expandIntent());
        File file = new File(context.getFilesDir(), FILE);
        // Dating the file two days back makes it older than the one-day limit, so the next load
        // reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(loadIntent(86400000L)));
        // A max age of 0 takes any saved copy.
        assertEquals(List.of("PLAYLIST_LOADED"), send(loadIntent(0)));

        assertTrue(file.delete());
        // With the file gone, even a max age of 0 gives NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(loadIntent(0)));

        Intent cancel = new Intent(ACTION + "action.CANCEL");
        assertEquals(List.of("ERROR CANCELLED_LOADING"), send(cancel, loadIntent(0)));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), send(cancel, expandIntent()));
    }

    /** Screen 606498's manager hands the expanded playlist to a PLAY that waits for it. */
    @Test
    public void aPlayWaitingForAnExpansionPlaysFromTheExpandedPlaylist() {
        // Each media source reports a 1000 ms duration and no preparation delay, so the player can
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio606498/playlist_1045840_715513_606498";
        Playlist original = expander.build();
        Audio606498_PlaylistManager.setCurrentPlaylist(original);
        Intent load = Audio606498_PlaylistManager.createLoadIntent(context, "Audio606498_playlist.json");
        // The PLAY asks for track index 1 of the original playlist's id and carries a pending load
        // intent for that manager.
        service.onStartCommand(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", 1)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_ID", original.id)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);

        // This expansion passes an empty FILENAME and no SAVE_AFTER_EXPANDING extra, so the
        // waiting PLAY can only get its playlist from the expansion itself.
        Robolectric.buildService(Audio606498_PlaylistManager.class).create().get().onHandleIntent(
                new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.Audio606498.PlaylistManager.action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio606498_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio606498_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio606498_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio606498_track_types)
                        .putExtra(EXTRA + "FILENAME", ""));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the second item, so the service should be playing "Track 2".
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
    }
}
