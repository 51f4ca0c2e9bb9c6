/*
 * Runnable that fills Audio606606's track-info fields from its AudioItem alone, setting artist,
 * album, year and shoutcast to empty strings. It first removes dialog 3, ends retrieval and
 * scrolls to the top. It then refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606606ShowTrackInfoTask
  implements Runnable
{
  private final AudioItem m_item;
  final Audio606606 activity;

  Audio606606ShowTrackInfoTask(Audio606606 audio606606, AudioItem audioitem)
  {
    activity = audio606606;
    m_item = audioitem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.endTrackInfoRetrieval();
    activity.scrollTrackInfoToTop();
    activity.trackInfoTitle = m_item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = m_item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
