/*
 * Copies a track metadata lookup result for one AudioItem into Audio606576's track-info fields.
 * The title and description always come from the item, artist, album and year come from the
 * result, and the shoutcast field is always cleared. It closes dialog 3 first and opens dialog 2
 * last, once the fields are filled.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606576TrackInfoListener implements TrackInfoListener {
   final Audio606576 activity;
   final AudioItem var$item;
   
   Audio606576TrackInfoListener(Audio606576 activity, AudioItem item) {
      this.activity = activity;
      this.var$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.hideProgressBar();
      this.activity.trackTitle = this.var$item.title;
      // A null info clears artist, album and year so the previous track's values are not shown.
      // The fields are set before showDialog(2) displays them.
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackYear = info.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.var$item.description;
      this.activity.updateRefreshItem();
      this.activity.showingTrackInfo = true;
      this.activity.refreshTrackList();
      this.activity.showDialog(2);
   }
}
