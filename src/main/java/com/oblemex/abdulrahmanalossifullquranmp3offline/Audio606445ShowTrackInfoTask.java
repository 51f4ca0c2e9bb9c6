/*
 * Runnable that opens dialog 2 for one item from the item's own title and description, with no
 * lookup result.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606445ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio606445 activity;

    Audio606445ShowTrackInfoTask(Audio606445 group, AudioItem audioitem) {
        activity = group;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback used when no TrackInfo is available. It fills the same fields as
        // the listener path, with only title and description set.
        activity.removeDialog(3);
        activity.resetInfoState();
        // Called before the fields are assigned here, whereas the listener calls it after
        // updateInfoViews, so prepareInfoDialog has to work in both orders.
        activity.prepareInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
