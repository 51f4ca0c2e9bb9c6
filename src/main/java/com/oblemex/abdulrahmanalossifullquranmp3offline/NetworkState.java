/*
 * Static checks that combine network connectivity and external storage state to decide whether
 * caching and downloading may happen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the audio cache can download and keep files now. AudioCacheService hands it the
 * application context when it is created.
 */
public class NetworkState {
    /**
     * isConnected reads this without a null check, so it must be set before that call.
     */
    static Context context;

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The cache lives on external storage, so it is usable only while that is mounted.
     */
    public static boolean isCachingAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadingAllowed() {
        // Downloading needs both a connected network and mounted storage to save into.
        return isConnected() && isCachingAllowed();
    }
}
