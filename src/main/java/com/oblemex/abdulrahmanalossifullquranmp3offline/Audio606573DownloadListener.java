/*
 * Binds a metadata download to one AudioItem and reports back to the owning Audio606573. An error
 * with reason -1 or -3 leaves its string in lastBadHtml. Every other reason returns without
 * changing anything.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Download callback bound to one item; a successful result is handed to the owner through
 * showTrackInfo.
 */
final class Audio606573DownloadListener implements MetadataTask.DownloadCallback {
    final Audio606573 owner;
    final AudioItem item;
    Audio606573DownloadListener(Audio606573  outer, AudioItem val) { owner = outer; item = val; }

    @Override
    public final void onStreamInfo(StreamInfo streamFiles)
    {
        owner.showTrackInfo(item, streamFiles);
    }

    @Override
    public final void onError(String fileUrl, int reason) {
        switch (reason)
        {
        default:
            return;

        // Only reasons -1 and -3 record the URL in lastBadHtml; all others are ignored.
        case -1:
        case -3:
            owner.lastBadHtml = fileUrl;
            return;
        }
    }
}
