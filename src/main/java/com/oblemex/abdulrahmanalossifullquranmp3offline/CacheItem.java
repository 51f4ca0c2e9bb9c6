/*
 * Mutable record of one track's cache entry; callers read and write its public fields directly,
 * with no checks.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * What AudioCacheMap keeps about one track, keyed by its URI: the name of its file in the cache
 * directory, whether that file is cached, its state, its length and its playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Stays empty until a cache file name is assigned; empty() gives an item with no file, state
     * NONE, and zero length and position.
     */
    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int length;
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
