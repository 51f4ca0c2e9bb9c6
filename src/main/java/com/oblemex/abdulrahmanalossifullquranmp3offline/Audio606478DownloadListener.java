/*
 * Callback for one metadata request on Audio606478: a result goes to showTrackInfo with the track
 * captured at construction.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606478DownloadListener implements MetadataTask.DownloadCallback {
    final Audio606478 owner;
    final AudioItem currentTrack;

    Audio606478DownloadListener(Audio606478 audio, AudioItem audioItem) {
        this.owner = audio;
        this.currentTrack = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackInfo) {
        // currentTrack is the item this request was made for, fixed when the listener was built.
        this.owner.showTrackInfo(this.currentTrack, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL; other error codes leave lastTrackInfoUrl unchanged.
        if (code == -3 || code == -1) {
            this.owner.lastTrackInfoUrl = url;
        }
    }
}
