/*
 * Listener that removes dialog 3 and hides the activity's info, fills its track fields from the
 * item and the received TrackInfo, refreshes the metadata and play/pause state, then shows dialog
 * 2.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio606469 activity;
    final AudioItem item;

    TrackInfoCallback(Audio606469 audio606469, AudioItem audioitem) {
        activity = audio606469;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.hideInfo();
        activity.trackTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blanked so values
        // from an earlier track are not shown.
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.setMetadataInfo();
        activity.showingTrackInfo = true;
        activity.updatePlayPause();
        activity.showDialog(2);
    }
}
