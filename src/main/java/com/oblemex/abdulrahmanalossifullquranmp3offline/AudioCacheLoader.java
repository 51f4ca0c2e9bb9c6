/*
 * Background service that loads one cache map file on its worker thread. onHandleIntent passes the
 * FILENAME extra to read, which returns null for a missing file and otherwise parses the file's
 * UTF-8 JSON with AudioCacheMap.fromJson. A parsed map is registered with AudioCacheService. Every
 * request ends with one local broadcast whose action suffix gives the outcome and which carries
 * all the request's extras, so a receiver can match the answer to its request.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME, registers the map under that name with AudioCacheService
 * and reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map saved in a private file, or null when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        // The file is read whole into one array sized from its length, and readFully throws an
        // IOException if fewer bytes arrive.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(new String(data, "UTF-8"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.oblemex.abdulrahmanalossifullquranmp3offline.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (IOException | JSONException e) {
            // A read or parse failure registers nothing, so any map registered earlier under this
            // name stays in place.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.oblemex.abdulrahmanalossifullquranmp3offline.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
