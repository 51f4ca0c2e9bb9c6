/*
 * Fills the activity's track-info fields when a TrackInfo lookup finishes: after dialog 3 is
 * closed, title and description come from the AudioItem and artist, album and year from the
 * result, and then dialog 2 is shown.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606549TrackInfoListener implements TrackInfoListener
{
  private final Audio606549 activity;
  private final AudioItem item;

  Audio606549TrackInfoListener(Audio606549 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and year rather than nulls.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoText();
    this.activity.showingTrackInfo = true;
    // The dialog is prepared only after every field and its text are set, then shown.
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
