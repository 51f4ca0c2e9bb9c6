/*
 * Handles a tag lookup result for one track on Audio606485. lookedUpTrackInfo runs straight after
 * dialog 3 is removed, and the fields are then filled from the track and the result. The display
 * is updated, the flag raised, and enableSkipThrough called before dialog 2 is shown.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Fills the track info fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
final class Audio606485TrackInfoListener implements TrackInfoListener {
    final Audio606485 outer;
    final AudioItem track;

    Audio606485TrackInfoListener(final Audio606485 activity, final AudioItem item) {
        outer = activity;
        track = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.lookedUpTrackInfo();
        // Title and description always come from the track itself, not the lookup.
        outer.trackInfoTitle = track.title;

        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result still shows the dialog, with the looked-up fields left empty.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared for this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // The fields must be set before this call and before showDialog, which display them.
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        // Called after showingTrackInfo is set and before showDialog(2); the no-lookup task calls
        // it earlier, before any field is set.
        outer.enableSkipThrough();
        outer.showDialog(2);
    }
}
