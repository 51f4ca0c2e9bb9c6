/*
 * Shows track info once a TrackInfo lookup finishes: it removes dialog 3, resets the owner's
 * fields, takes the title and description from the AudioItem and the artist, album and year from
 * the result, then refreshes the views and opens dialog 2.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackInfoLoadedListener implements TrackInfoListener {
    TrackInfoLoadedListener(Audio606547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override   
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with those three fields left empty.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
    
    private final Audio606547 owner;
    private final AudioItem item;
}
