/*
 * Fills Audio606589's track-info fields for one AudioItem with no lookup result. The title and
 * description come from the item and every other field is blanked. Then the info views are updated
 * and dialog 2 is shown.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606589ShowTrackInfoTask
  implements Runnable
{
  final Audio606589 owner;
  final AudioItem item;

  Audio606589ShowTrackInfoTask(Audio606589 owner, AudioItem item)
  {
    this.owner = owner; this.item = item;
  }

  @Override
  public final void run()
  {
    // The fallback used when no metadata is available: same order of steps, with only the title
    // and description filled in.
    this.owner.removeDialog(3);
    this.owner.endInfoRetrieval();
    this.owner.scrollTrackInfoToTop();
    this.owner.trackTitle = item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
