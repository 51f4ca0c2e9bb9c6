/*
 * Runnable that fills and opens dialog 2 for one track on Audio606485, with no lookup result.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Shows track info from the track's own title and description when no lookup result is used.
 */
final class Audio606485ShowTrackInfoTask implements Runnable {
    final Audio606485 outer;
    final AudioItem track;

    Audio606485ShowTrackInfoTask(final Audio606485 activity, final AudioItem item) {
        outer = activity;
        track = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.lookedUpTrackInfo();
        // Here enableSkipThrough runs before the fields are set, whereas the listener calls it
        // only after the flag is raised.
        outer.enableSkipThrough();
        outer.trackInfoTitle = track.title;
        // Cleared so values from an earlier track are not shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // The fields are set before display, as in the lookup path.
        outer.updateTrackInfoDisplay();
        // Raised after the display is updated and before showDialog(2), as in the listener.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
