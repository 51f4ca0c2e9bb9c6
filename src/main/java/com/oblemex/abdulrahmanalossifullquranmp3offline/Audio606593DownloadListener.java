/*
 * Links a metadata download to the Audio606593 screen. Stream info for the item bound at
 * construction goes to showTrackInfo, and a failure records its text in lastBadHtml only for codes
 * -3 and -1.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606593DownloadListener
implements MetadataTask.DownloadCallback {
    final Audio606593 outer;
    final AudioItem item;

    Audio606593DownloadListener(Audio606593 audio606593, AudioItem audioItem) {
        this.outer = audio606593;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String string, int n) {
        // Codes -3 and -1 fall through and keep the error text. All other codes are dropped.
        switch (n) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        // A later qualifying error overwrites the text kept from an earlier one.
        this.outer.lastBadHtml = string;
    }
}
