package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606606TrackInfoListener implements TrackInfoListener {
  private final AudioItem m_item;
  final Audio606606 this$0;

  Audio606606TrackInfoListener(Audio606606 audio606606, AudioItem audioitem)
  {
    this$0 = audio606606;
    m_item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    Audio606606.access$5300(this$0);
    this$0.trackInfoTitle = m_item.title;
    if (trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared, whether or not track info arrived.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = m_item.description;
    Audio606606.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio606606.access$5500(this$0);
    this$0.showDialog(2);
  }
}
