/*
 * Runnable that opens dialog 2 of Audio606563 for one track from its title and description alone,
 * after dialog 3 is removed and endTrackInfoRetrieval and scrollTrackInfoToTop have run.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606563ShowTrackInfoTask
  implements Runnable
{
  final Audio606563 activity;
  final AudioItem track;

  Audio606563ShowTrackInfoTask(Audio606563 activity, AudioItem item)
  {
    this.activity = activity;
    this.track = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.endTrackInfoRetrieval();
    this.activity.scrollTrackInfoToTop();
    this.activity.trackInfoTitle = this.track.title;
    // Shows dialog 2 with the track's own title and description. Every lookup field is blank.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.track.description;
    // The views are updated only after every field is written, and showingTrackInfo is raised
    // after that.
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
