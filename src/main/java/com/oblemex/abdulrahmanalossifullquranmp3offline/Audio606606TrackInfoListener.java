/*
 * Receives a track-info lookup result for one AudioItem and shows it in Audio606606's dialog 2.
 * Title and description come from the item, and artist, album and year come from the TrackInfo, or
 * are empty strings when it is null. Dialog 3 is removed and retrieval ended first, and
 * showingTrackInfo is set before the dialog is shown.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606606TrackInfoListener implements TrackInfoListener {
  private final AudioItem m_item;
  final Audio606606 activity;

  Audio606606TrackInfoListener(Audio606606 audio606606, AudioItem audioitem)
  {
    activity = audio606606;
    m_item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    activity.endTrackInfoRetrieval();
    activity.trackInfoTitle = m_item.title;
    if (trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Always cleared, whether or not track info arrived.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = m_item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.scrollTrackInfoToTop();
    activity.showDialog(2);
  }
}
