package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606445DownloadListener implements MetadataTask.DownloadCallback {
    final AudioItem val$item;
    final Audio606445 this$0;

    Audio606445DownloadListener(Audio606445 group, AudioItem audioitem) {
        this$0 = group;
        val$item = audioitem;
    }

    /**
     * The item captured at construction is forwarded with the result, tying the stream info to the
     * item it was requested for.
     */
    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(val$item, streaminfo);
    }

    /**
     * Other codes leave lastBadHtml unchanged, so it keeps the last matching response.
     */
    @Override
    public final void onError(String s, int i)
    {
        // keep the response only for error codes -3 and -1
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
