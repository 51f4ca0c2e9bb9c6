/*
 * Runnable that opens dialog 2 for an AudioItem without fetched metadata. Dialog 3 is removed, and
 * the owner's info fields are set from the item's title and description with every other field
 * blank. The views are updated before showingTrackInfo is set and the dialog is shown.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606573ShowTrackInfoTask implements Runnable {
    final Audio606573 owner;
    final AudioItem item;
    Audio606573ShowTrackInfoTask(Audio606573  outer, AudioItem val) { owner = outer; item = val; }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.endInfoRetrieval();
        owner.scrollInfoToTop();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateInfoViews();

        // Mark the track info as loaded
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
