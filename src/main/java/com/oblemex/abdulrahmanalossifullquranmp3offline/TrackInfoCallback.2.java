/*
 * Fills the owner's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description always come from the item. Artist, album and year come from info, or are
 * blank when it is null. Shoutcast is always cleared.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackInfoCallback implements TrackInfoListener {
    private final Audio606498 owner;
    private final AudioItem item;

    TrackInfoCallback(Audio606498 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        // Now, populate the dialog fields
        owner.clearTrackInfoFields();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed only after every field has been assigned, so they show the new
        // values rather than the cleared ones.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Prepare and show the dialog
        owner.prepareTrackInfoDisplay();
        owner.showDialog(2);
    }
}
