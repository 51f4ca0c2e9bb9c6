/*
 * Runnable bound to Audio606515 and one item that opens dialog 2 for that item without lookup
 * results, after removing dialog 3 and calling cancelTrackInfoRequest.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606515ShowTrackInfoTask
  implements Runnable
{
  final Audio606515 activity;
  final AudioItem item;

  Audio606515ShowTrackInfoTask(Audio606515 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the info dialog with only title and description. Unlike the listener path,
    // prepareTrackInfoDialog runs here before the fields are set.
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // bindTrackInfoViews runs only after all six info fields have been assigned.
    this.activity.bindTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
