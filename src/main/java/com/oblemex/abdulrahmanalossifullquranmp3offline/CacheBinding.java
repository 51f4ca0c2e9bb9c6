/*
 * Lets a client ask the cache to download a track by URI and look up its CacheItem.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * What a client of the audio cache calls: AudioCacheService implements it.
 */
public interface CacheBinding {
    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    boolean download(String fromUri);

    CacheItem getItem(String fromUri);
}
