/*
 * A Runnable that opens dialog 2 for one audio item using only the item's own title and
 * description, with the artist, album, year and shoutcast fields blanked. Before setting the
 * fields it closes dialog 3, stops blinking and starts the refresh animation.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606593ShowTrackInfoTask
implements Runnable {
    final Audio606593 outer;
    final AudioItem item;

    Audio606593ShowTrackInfoTask(Audio606593 audio606593, AudioItem audioItem) {
        this.outer = audio606593;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same end state as a null TrackInfo in the listener, but the info is scrolled to its top
        // before the fields are filled.
        this.outer.removeDialog(3);
        this.outer.stopBlinking();
        this.outer.startRefreshAnimation();
        this.outer.trackInfoTitle = this.item.title;
        // Cleared so no details from an earlier track appear in dialog 2.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshPlaylistView();
        // The flag is raised only after every field and the playlist view have been updated.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
