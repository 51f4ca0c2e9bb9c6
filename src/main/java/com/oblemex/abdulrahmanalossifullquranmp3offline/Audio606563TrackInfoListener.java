/*
 * Shows the TrackInfo found for one track in Audio606563's dialog 2. endTrackInfoRetrieval runs
 * once dialog 3 is gone, the fields are filled and applied with updateTrackInfoViews, and
 * scrollTrackInfoToTop runs last before the dialog is shown.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606563TrackInfoListener
  implements TrackInfoListener
{
  final Audio606563 activity;
  final AudioItem track;

  Audio606563TrackInfoListener(Audio606563 activity, AudioItem item)
  {
    this.activity = activity;
    this.track = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.endTrackInfoRetrieval();
    // The title and description come from the track, not from the lookup.
    this.activity.trackInfoTitle = this.track.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Blanked so values from an earlier track do not show in dialog 2.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Cleared on every result, so Shoutcast text from an earlier stream lookup does not carry
    // over.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.track.description;
    this.activity.updateTrackInfoViews();
    // Set before showDialog(2).
    this.activity.showingTrackInfo = true;
    // Runs after the views are filled here, but before the fields are set in
    // Audio606563ShowTrackInfoTask.
    this.activity.scrollTrackInfoToTop();
    this.activity.showDialog(2);
  }
}
