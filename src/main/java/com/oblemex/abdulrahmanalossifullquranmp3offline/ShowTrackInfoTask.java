package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class ShowTrackInfoTask
    implements Runnable
{

    final Audio606522 parent;
    final AudioItem item;

    /**
     * Used when no TrackInfo is available, so only the title and description come from the item.
     */
    ShowTrackInfoTask(Audio606522 audio, AudioItem audioitem)
    {
        parent = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as TrackInfoCallback with empty artist, album and year. prepareTrackInfoDialog runs
        // before the fields are set, not after.
        parent.removeDialog(3);
        parent.clearTrackInfoTask();
        parent.prepareTrackInfoDialog();
        parent.trackInfoTitle = item.title;
        parent.trackInfoArtist = "";
        parent.trackInfoAlbum = "";
        parent.trackInfoYear = "";
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        parent.updateTrackInfoViews();
        parent.showingTrackInfo = true;
        parent.showDialog(2);
    }
}
