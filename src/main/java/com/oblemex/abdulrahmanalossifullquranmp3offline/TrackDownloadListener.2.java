/*
 * Forwards download results for one AudioItem to the owning Audio606498, and stores the URL
 * reported with status -3 or -1 in the owner's lastBadHtml field.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackDownloadListener implements Downloader.DownloadListener {
    private final Audio606498 owner;
    private final AudioItem item;

    TrackDownloadListener(Audio606498 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onDownloaded(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onStatus(String url, int status) {
        // Only the -3 and -1 status codes keep the reported URL
        if (status == -3 || status == -1) {
            owner.lastBadHtml = url;
        }
    }
}
