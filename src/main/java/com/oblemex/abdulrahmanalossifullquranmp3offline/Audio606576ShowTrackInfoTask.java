/*
 * Fills Audio606576's track-info fields for one AudioItem when there is no lookup result. Only the
 * title and description come from the item, and every other field is blanked. It then marks the
 * info as showing and opens dialog 2.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606576ShowTrackInfoTask implements Runnable {
   final Audio606576 activity;
   final AudioItem var$item;
   
   Audio606576ShowTrackInfoTask(Audio606576 activity, AudioItem item) {
      this.activity = activity;
      this.var$item = item;
   }

   @Override
   public final void run() {
      // removeDialog discards managed dialog 3, so the next request builds it fresh.
      this.activity.removeDialog(3);
      this.activity.hideProgressBar();
      // This path has no lookup result, so every field except title and description is cleared.
      // The info is scrolled to its top before the fields change.
      this.activity.refreshTrackList();
      this.activity.trackTitle = this.var$item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.var$item.description;
      this.activity.updateRefreshItem();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
