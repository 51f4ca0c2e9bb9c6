/*
 * Checks the service that copies a track into the system sounds. Each call sends one intent for a
 * sound type and reads back the service's local broadcast. The test then follows that type's
 * default URI through the content resolver to compare the stored bytes and the ringtone,
 * notification and alarm flags of its media row. Remote tracks are found through an AudioCacheMap
 * registered with AudioCacheService and removed right after use. The error cases cover a missing
 * asset, an uncached remote URL and a live stream.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's result actions and its intent extras.
     */
    private static final String P = "com.oblemex.abdulrahmanalossifullquranmp3offline.SetRingtoneService.";
    /**
     * Asset folder that track_1.wav is read from; it is also sent with every intent as the audio
     * folder.
     */
    private static final String FOLDER = "Audio606238/playlist_1045840_715513_606238";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private SetRingtoneService service;

    @Before
    public void setUp() {
        // Listens for both outcomes, so a failed set is still captured and can be asserted on.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // One service instance per test, reused by every set call in it.
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
    }

    /** Runs the service on one track and returns its broadcast. */
    private Intent set(AudioItem item, int type) {
        service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", type));
        shadowOf(getMainLooper()).idle();
        // Takes the newest broadcast, which belongs to this call. If the service sent nothing, the
        // index is -1 and the call throws.
        return received.remove(received.size() - 1);
    }

    /** The bytes of the default sound of a type, and whether its row is flagged for each type. */
    private byte[] defaultSound(int type, boolean[] flags) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Column order follows the order TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM used by the
        // test, so flags[i] lines up with types[i].
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The query is on the default URI itself, so the cursor holds the single row the system
        // points to.
        try (Cursor cursor = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            for (int i = 0; i < columns.length; i++) {
                flags[i] = cursor.getInt(i) != 0;
            }
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void setsEachSoundTypeFromAnAssetOrCachedTrack() throws Exception {
        byte[] track;
        // Expected bytes, read straight from the same asset the service is asked to copy.
        try (InputStream in = app.getAssets().open(FOLDER + "/track_1.wav")) {
            track = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            Intent result = set(new AudioItem("Track 1", "", "track_1.wav", AudioItem.TrackType.ASSET), types[i]);
            assertEquals(P + "RINGTONE_SET", result.getAction());
            boolean[] flags = new boolean[3];
            assertArrayEquals(track, defaultSound(types[i], flags));
            for (int j = 0; j < flags.length; j++) {
                // Only the row for the requested type carries its flag. For example, at i = 1
                // (notification), flags must be {false, true, false}.
                assertEquals(i == j, flags[j]);
            }
        }

        // A remote track is taken from the audio cache; a second copy of a name replaces the first.
        File dir = Files.createTempDirectory("cache").toFile();
        Files.write(new File(dir, "track_1.wav").toPath(), new byte[] {1, 2, 3});
        // The cache directory is set statically before the map is built.
        AudioCacheMap.directory = dir.getPath();
        AudioCacheMap cache = new AudioCacheMap(null);
        String url = "http://127.0.0.1/track_1.wav";
        cache.setPath(url, new File(dir, "track_1.wav").getPath());
        // The service only uses a remote track that the map records as both having a path and
        // being cached; compare the uncached URL in the error test.
        cache.setCached(url, true);
        AudioCacheService.registerMap("Audio606238_cache.dat", cache);
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Intent result = set(new AudioItem("", "", url, AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);
        // Unregistered straight after the call, so no later test finds this map.
        AudioCacheService.registerMap("Audio606238_cache.dat", null);
        assertEquals(P + "RINGTONE_SET", result.getAction());
        assertArrayEquals(new byte[] {1, 2, 3}, defaultSound(RingtoneManager.TYPE_ALARM, new boolean[3]));
        // The bytes changed to {1, 2, 3} but the default alarm URI did not, so the earlier entry
        // was rewritten in place rather than a new one added.
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingFileOrLiveStreamGivesError() {
        AudioItem[] items = {
                new AudioItem("", "", "missing.wav", AudioItem.TrackType.ASSET),
                new AudioItem("", "", "http://127.0.0.1/not_cached.mp3", AudioItem.TrackType.REMOTE),
                new AudioItem("", "", "http://127.0.0.1/live", AudioItem.TrackType.LIVE_STREAM)};
        // The type is TYPE_RINGTONE, so each message names the ringtone. A missing asset and an
        // uncached remote share the not-found text; a live stream has its own text.
        String[] messages = {
                app.getString(R.string.unable_to_set_file_not_found, app.getString(R.string.ringtone)),
                app.getString(R.string.unable_to_set_file_not_found, app.getString(R.string.ringtone)),
                app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone))};
        for (int i = 0; i < items.length; i++) {
            Intent result = set(items[i], RingtoneManager.TYPE_RINGTONE);
            assertEquals(P + "ERROR", result.getAction());
            // The error text travels under an app-wide extra key, not under P.
            assertEquals(messages[i], result.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.ERROR_MESSAGE"));
        }
        // After three failures no default ringtone has been set at all.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
