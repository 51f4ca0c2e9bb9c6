/*
 * Runnable that opens dialog 2 for one item with no tag lookup, setting the same fields as the
 * listener does.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final
class Audio606462ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio606462 audio;

    Audio606462ShowTrackInfoTask( Audio606462 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Same display as the metadata path, but every metadata field is set to empty.
        audio.removeDialog( 3 );
        audio.clearTrackInfoState();
        // Runs before the fields are set here, but in the listener only after
        // refreshTrackInfoViews and the flag.
        audio.prepareTrackInfoDisplay();
        audio.trackInfoTitle    = item.title;
        audio.trackInfoArtist   = "";
        audio.trackInfoAlbum    = "";
        audio.trackInfoYear     = "";
        audio.trackInfoShoutcast= "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
