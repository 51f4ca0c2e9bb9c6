/*
 * Passes a metadata result for one track to Audio606485's showTrackInfo, and keeps the response
 * for two error codes in lastBadHtml.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Download callback for one track: its stream info is shown in the track info dialog.
 */
final class Audio606485DownloadListener implements MetadataTask.DownloadCallback {
    final Audio606485 outer;
    final AudioItem track;

    /**
     * activity is the owning screen; both references stay fixed for the listener's whole life.
     */
    Audio606485DownloadListener(final Audio606485 activity, AudioItem track) {
        outer = activity;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        outer.showTrackInfo(track, streamInfo);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the returned html; other codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = html;
    }
}
