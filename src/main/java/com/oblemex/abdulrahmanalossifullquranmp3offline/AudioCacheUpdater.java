/*
 * Background service that records one finished download in a cache map file. It uses the map
 * registered with AudioCacheService, else reads it from the file, else starts an empty one. It
 * sets the KEY's path, cached flag and DOWNLOADED status, then writes the whole map back with
 * AudioCacheSaver.write.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that finished for another cache map than the current one: marks KEY cached
 * at PATH in the map file AUDIO_CACHE_FILENAME (the registered map, else the file's) and saves
 * it, then reports SAVED or ERROR with the request's extras. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, R.id.audio_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.KEY");
        String result = "ERROR";
        try {
            // The registered map is tried first, so a map held in memory receives the change too,
            // instead of the file being written from its older saved copy.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            // setPath keeps only the file name of PATH. On a registered map, setStatus may also
            // call that map's statusCallback, while a map read from the file has none.
            map.setPath(key, intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            // Reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
