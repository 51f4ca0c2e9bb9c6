/*
 * Callback for one metadata request on Audio606462: a result goes to onTrackInfoReady with the
 * captured item, and errors can only write lastBadHtml.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final
class Audio606462DownloadListener implements MetadataTask.DownloadCallback {
    final AudioItem item;
    final Audio606462 audio;

    Audio606462DownloadListener( Audio606462 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onStreamInfo( StreamInfo si ) {
        // The item passed on is the one fixed at construction.
        audio.onTrackInfoReady( item, si );
    }

    @Override
    public void onError( String html, int error ) {
        // Only error codes -3 and -1 keep the html. Other codes are ignored.
        if( error == -3 || error == -1 ) {
            audio.lastBadHtml = html;
        }
    }
}
