/*
 * A single callback, so any screen can implement it to show the tags.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Receives a file's tags from AssetInfoTask or RemoteInfoTask, on the main thread; null when the
 * file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
