/*
 * Shows track info for an AudioItem using only its title and description: it removes dialog 3,
 * resets and prepares the owner's track-info state, clears artist, album, year and shoutcast,
 * refreshes the views, marks the info as showing and opens dialog 2.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Audio606547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
    private final Audio606547 owner;
    private final AudioItem item;
}
