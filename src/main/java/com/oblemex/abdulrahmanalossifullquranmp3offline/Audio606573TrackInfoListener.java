/*
 * Receives the result of a track-info lookup for one AudioItem and shows it through the owning
 * Audio606573. Title and description come from the item, artist, album and year from the TrackInfo
 * when one arrived, and the shoutcast field is always blank.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606573TrackInfoListener implements TrackInfoListener {
    final Audio606573 owner;
    final AudioItem item;
    Audio606573TrackInfoListener(Audio606573  outer, AudioItem val) { owner = outer; item = val; }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is filled and shown.
        owner.removeDialog(3);
        owner.endInfoRetrieval();

        // Fill in the fields shown by the track info dialog
        owner.infoTitle = item.title;

        // With no track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null)
        {
            // The TrackInfo values are copied as they are, so a null artist, album or year inside
            // a non-null TrackInfo stays null here.
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateInfoViews();

        // Mark the track info as loaded
        owner.showingTrackInfo = true;
        owner.scrollInfoToTop();
        // Shown only after every info field has been set.
        owner.showDialog(2);
    }
}
