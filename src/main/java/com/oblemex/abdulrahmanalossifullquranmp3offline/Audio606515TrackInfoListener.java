/*
 * Takes the TrackInfo returned for one item and shows it in Audio606515's dialog 2, combining the
 * lookup's artist, album and year with the item's own title and description.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606515TrackInfoListener
  implements TrackInfoListener
{
  final Audio606515 activity;
  final AudioItem item;

  Audio606515TrackInfoListener(Audio606515 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 and any pending request are cleared before the fields are filled. A null trackInfo
    // blanks artist, album and year so the previous track's values are not shown. Fields must be
    // set before binding and showDialog(2).
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.trackInfoTitle = this.item.title;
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
    // Cleared on every lookup result, so Shoutcast text left by an earlier stream result is not
    // shown for this item.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.bindTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // prepareTrackInfoDialog runs after binding here, while Audio606515ShowTrackInfoTask calls it
    // before the fields are set.
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
