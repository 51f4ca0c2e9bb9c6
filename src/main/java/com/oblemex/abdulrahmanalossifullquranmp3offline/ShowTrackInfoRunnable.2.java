/*
 * Runnable that removes dialog 3, fills the activity's title and description from the AudioItem,
 * blanks the artist, album, year and shoutcast fields, and shows dialog 2 with showingTrackInfo
 * set.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio606469 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio606469 audio606469, AudioItem audioitem) {
        activity = audio606469;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideInfo();
        activity.updatePlayPause();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.setMetadataInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
