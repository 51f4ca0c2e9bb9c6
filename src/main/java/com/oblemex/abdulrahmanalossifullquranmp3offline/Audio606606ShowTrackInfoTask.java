package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606606ShowTrackInfoTask
  implements Runnable
{
  private final AudioItem m_item;
  final Audio606606 this$0;

  Audio606606ShowTrackInfoTask(Audio606606 audio606606, AudioItem audioitem)
  {
    this$0 = audio606606;
    m_item = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio606606.access$5300(this$0);
    Audio606606.access$5500(this$0);
    this$0.trackInfoTitle = m_item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = m_item.description;
    Audio606606.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
