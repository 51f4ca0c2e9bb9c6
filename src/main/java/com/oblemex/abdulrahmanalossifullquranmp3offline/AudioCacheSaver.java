/*
 * Background service that writes a registered cache map to disk. onCreate puts the service in the
 * foreground before any work starts. onHandleIntent looks up the map in AudioCacheService by the
 * FILENAME extra, writes its JSON as UTF-8 through write, and broadcasts SAVED or ERROR locally
 * with the request's extras. AudioCacheUpdater reuses write and startInForeground.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that private file and
 * reports SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The notification of AudioCacheSaver and AudioCacheUpdater, on AudioCacheService's channel.
     */
    static void startInForeground(Service service, int id) {
        // Each caller passes its own notification id, so the saver's and the updater's
        // notifications can show at the same time.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this, R.id.audio_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        // With no registered map the result stays ERROR and no file is touched.
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // Reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
