/*
 * Callback for a finished track-info lookup on one AudioItem. It closes dialog 3 and copies into
 * the owning activity's fields the item's title and description, plus artist, album and year from
 * the TrackInfo when one arrived. It then updates the views, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606572TrackInfoListener implements TrackInfoListener
{
    final Audio606572 activity;
    final AudioItem item;
    
    Audio606572TrackInfoListener(final Audio606572 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog discards dialog 3 rather than only hiding it, so the next showDialog(3)
        // builds it afresh.
        this.activity.removeDialog(3);
        this.activity.stopBlink();
        // The title always comes from the item, even when the lookup succeeded; the TrackInfo
        // supplies only artist, album and year.
        this.activity.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year are cleared so the previous track's values
        // are not shown. Title and description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked on this path whether or not a TrackInfo arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are updated and the flag set before scrolling to the top and showing dialog 2.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.refreshAdapter();
        this.activity.showDialog(2);
    }
}
