/*
 * Receives the outcome of a metadata download for one AudioItem and passes it to the owning
 * Audio606572. Stream info goes to showTrackInfo together with the item fixed at construction.
 * Some error codes leave their string in lastBadHtml.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606572DownloadListener implements MetadataTask.DownloadCallback
{
    final Audio606572 activity;
    final AudioItem item;
    
    Audio606572DownloadListener(final Audio606572 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the returned string; other codes are ignored.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }
}
