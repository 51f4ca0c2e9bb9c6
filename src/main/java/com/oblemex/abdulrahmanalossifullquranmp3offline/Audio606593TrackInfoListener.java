/*
 * Fills the Audio606593 trackInfo fields from a lookup result for one audio item, then opens
 * dialog 2. The title and description always come from the item. The artist, album and year come
 * from the TrackInfo, or are blank when it is null.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606593TrackInfoListener
implements TrackInfoListener {
    final Audio606593 outer;
    final AudioItem item;

    Audio606593TrackInfoListener(Audio606593 audio606593, AudioItem audioItem) {
        this.outer = audio606593;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.stopBlinking();
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo is not treated as an error, and the dialog still opens showing only the
        // title and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshPlaylistView();
        // Set only after the fields are filled, just before the dialog shows them.
        this.outer.showingTrackInfo = true;
        // Unlike Audio606593ShowTrackInfoTask, the refresh animation starts here after the fields
        // are set, not before.
        this.outer.startRefreshAnimation();
        this.outer.showDialog(2);
    }
}
