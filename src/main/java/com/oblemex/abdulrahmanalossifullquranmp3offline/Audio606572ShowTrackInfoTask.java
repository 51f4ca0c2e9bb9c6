/*
 * Runnable that opens dialog 2 for one AudioItem that has no fetched metadata. It closes dialog 3,
 * fills the activity's track-info fields from the item alone, updates the views, and marks the
 * dialog as showing.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606572ShowTrackInfoTask implements Runnable
{
    final Audio606572 activity;
    final AudioItem item;
    
    Audio606572ShowTrackInfoTask(final Audio606572 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This is the same fallback as having no track info. The info is scrolled to its top here
        // before the fields change.
        this.activity.removeDialog(3);
        this.activity.stopBlink();
        this.activity.refreshAdapter();
        // Only the title and description come from the item. Artist, album, year and shoutcast are
        // blanked so values from an earlier track do not stay on screen.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
