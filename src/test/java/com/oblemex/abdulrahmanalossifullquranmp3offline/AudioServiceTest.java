/*
 * Tests AudioService by calling onStartCommand with its own action strings and the TRACK_INDEX
 * extra, on a playlist expanded from screen 606238's resource arrays. ShadowMediaPlayer gives
 * every source a one-second duration, so idling the main looper for 1000 ms plays the current
 * track to its end and lets the service choose the next one by its repeat and shuffle modes.
 * Assertions read both the service and the playlist, whose current index and playback state the
 * service updates.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** AudioService playing screen 606238's playlist, driven by the actions the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(service);
        // Must be set before fromResources, which builds the playlist from the four arrays.
        expander.path = "Audio606238/playlist_1045840_715513_606238";
        playlist = expander.fromResources(service, R.array.Audio606238_track_files, R.array.Audio606238_track_titles,
                R.array.Audio606238_track_descriptions, R.array.Audio606238_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * Uses start id 1 every time and idles the main looper afterwards so the posted player work
     * has run before the caller asserts; actions that need no track pass -1.
     */
    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action, null, service, AudioService.class)
                .putExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsPausesSkipsAndStops() {
        // Index 1 is the second row, titled "Track 2".
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Pause", notification.actions[0].title);
        assertEquals("Stop", notification.actions[1].title);

        // Pause toggles: the first call pauses, the same action again resumes.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPlaying());

        // From index 1, next moves to 2; two previous steps then go back through 1 to 0, "Track
        // 1".
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("https://example.com/audio/track_3.mp3", service.getCurrentItem().uri);
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("Track 1", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void obeysRepeatModesWhenATrackEnds() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 3);
        finishTrack();
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPlayAction(), 3);
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 2);
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            assertTrue(service.isPlaying());
            played.add(playlist.getCurrentIndex());
            finishTrack();
        }
        assertEquals(Set.of(0, 1, 2, 3), played);
        assertTrue(service.isStopped());
    }
}
