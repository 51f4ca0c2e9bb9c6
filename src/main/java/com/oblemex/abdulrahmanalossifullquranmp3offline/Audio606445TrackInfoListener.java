/*
 * Turns a tag lookup result for one item into dialog 2 on Audio606445. Dialog 3 goes first. The
 * trackInfo fields are then filled from the item and, when present, from the result. The views are
 * refreshed, and only then are prepareInfoDialog and showDialog(2) called.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606445TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio606445 activity;

    Audio606445TrackInfoListener(Audio606445 group, AudioItem audioitem) {
        activity = group;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Every trackInfo field is assigned before
        // showDialog(2).
        activity.removeDialog(3);
        activity.resetInfoState();
        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked; title and description always
        // come from the item.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared in this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateInfoViews();
        // Raised before prepareInfoDialog, so that call already runs with showingTrackInfo set to
        // true.
        activity.showingTrackInfo = true;
        activity.prepareInfoDialog();
        activity.showDialog(2);
    }
}
