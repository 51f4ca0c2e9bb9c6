/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast blank. Unlike TrackInfoCallback, prepareTrackInfoDisplay runs before the fields are
 * assigned.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackInfoRunnable implements Runnable {
    private final Audio606498 owner;
    private final AudioItem item;

    TrackInfoRunnable(Audio606498 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.prepareTrackInfoDisplay();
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
}
