/*
 * Turns a tag lookup result for one item into dialog 2 on Audio606462. After dialog 3 is removed
 * and the state cleared, the item gives the title and description. The result, when present, gives
 * artist, album and year. The views are then refreshed, and the display is prepared just before
 * showDialog(2).
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final
class Audio606462TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio606462 audio;

    Audio606462TrackInfoListener( Audio606462 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo( TrackInfo ti ) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog( 3 );
        // Clearing first stops fields from a previous track carrying over.
        audio.clearTrackInfoState();
        audio.trackInfoTitle    = item.title;
        if( ti != null ) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum  = ti.album;
            audio.trackInfoYear   = ti.year;
        }
        else {
            // Without metadata the fields are set to empty strings rather than left as they were.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum  = "";
            audio.trackInfoYear   = "";
        }
        // Emptied whether or not ti is null.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        // Set after the views are refreshed and before the dialog opens.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDisplay();
        audio.showDialog( 2 );
    }
}
