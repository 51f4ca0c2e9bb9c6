/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, title and
 * description, clearing artist, album, year and shoutcast, then shows dialog 2 after closing
 * dialog 3.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606549ShowTrackInfoTask implements Runnable
{
  private final Audio606549 activity;
  private final AudioItem item;

  Audio606549ShowTrackInfoTask(Audio606549 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    // Here the dialog is prepared before the fields are filled, unlike in
    // Audio606549TrackInfoListener.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoText();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
