/*
 * Callback that passes the item's StreamInfo to the activity's showTrackInfo, and on an error
 * keeps the string in lastBadHtml only when the code is -3 or -1, ignoring any other code.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackDownloadCallback implements MetadataTask.DownloadCallback {
    final Audio606469 activity;
    final AudioItem item;

    TrackDownloadCallback(Audio606469 audio606469, AudioItem audioitem) {
        activity = audio606469;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i != -3 && i != -1) {
            return;
        } else {
            activity.lastBadHtml = s;
            return;
        }
    }
}
