/*
 * Callback for one metadata request on Audio606445: a stream-info result reaches showTrackInfo
 * with the item captured here, and errors can only write lastBadHtml.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606445DownloadListener implements MetadataTask.DownloadCallback {
    final AudioItem item;
    final Audio606445 activity;

    /**
     * group is the owning screen and audioitem the requested item; both stay fixed for the
     * callback's whole life.
     */
    Audio606445DownloadListener(Audio606445 group, AudioItem audioitem) {
        activity = group;
        item = audioitem;
    }

    /**
     * The item captured at construction is forwarded with the result, tying the stream info to the
     * item it was requested for.
     */
    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        activity.showTrackInfo(item, streaminfo);
    }

    /**
     * Other codes leave lastBadHtml unchanged, so it keeps the last matching response.
     */
    @Override
    public final void onError(String s, int i)
    {
        // keep the response only for error codes -3 and -1
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
