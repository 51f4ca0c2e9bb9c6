/*
 * Fills the parent's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2. The title and description always come from the item.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackInfoCallback
    implements TrackInfoListener
{

    final Audio606522 parent;
    final AudioItem item;

    TrackInfoCallback(Audio606522 audio, AudioItem audioitem)
    {
        parent = audio;
        item = audioitem;
        
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        parent.removeDialog(3);
        parent.clearTrackInfoTask();
        parent.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, not null.
        if (trackinfo != null)
        {
            parent.trackInfoArtist = trackinfo.artist;
            parent.trackInfoAlbum = trackinfo.album;
            parent.trackInfoYear = trackinfo.year;
        } else
        {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        parent.updateTrackInfoViews();
        parent.showingTrackInfo = true;
        // The dialog is prepared only after the fields and views have been set.
        parent.prepareTrackInfoDialog();
        parent.showDialog(2);
    }
}
