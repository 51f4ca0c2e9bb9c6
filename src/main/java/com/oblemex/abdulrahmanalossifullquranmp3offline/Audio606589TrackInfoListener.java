/*
 * Copies a track metadata lookup result for one AudioItem into Audio606589's track-info fields. It
 * removes dialog 3 and ends the retrieval first, then sets the fields, updates the views, scrolls
 * to the top and opens dialog 2. The shoutcast field is always cleared, since this path has no
 * stream info.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606589TrackInfoListener
  implements TrackInfoListener
{
  final Audio606589 owner;
  final AudioItem item;

  Audio606589TrackInfoListener(Audio606589 owner, AudioItem item)
  {
    this.owner = owner; this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo metadata)
  {
    this.owner.removeDialog(3);
    this.owner.endInfoRetrieval();
    // The title and description always come from the item. Only artist, album and year depend on
    // the metadata.
    this.owner.trackTitle = item.title;
    if (metadata != null)
    {
      this.owner.trackArtist = metadata.artist;
      this.owner.trackAlbum = metadata.album;
      this.owner.trackYear = metadata.year;
    }
    else
    {
      // Blanked so that values from the previously shown track are not displayed.
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = item.description;
    this.owner.updateTrackInfoViews();
    // The flag is set before dialog 2 is shown.
    this.owner.showingTrackInfo = true;
    this.owner.scrollTrackInfoToTop();
    this.owner.showDialog(2);
  }
}
