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
    Audio606606.access$5300(activity);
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
    Audio606606.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio606606.access$5500(activity);
    activity.showDialog(2);
  }
}
