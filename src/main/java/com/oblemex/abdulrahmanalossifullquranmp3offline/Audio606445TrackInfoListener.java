package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606445TrackInfoListener implements TrackInfoListener {
    final AudioItem val$item;
    final Audio606445 this$0;

    Audio606445TrackInfoListener(Audio606445 group, AudioItem audioitem) {
        this$0 = group;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Every trackInfo field is assigned before
        // showDialog(2).
        this$0.removeDialog(3);
        Audio606445.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Without track info, artist, album and year are blanked; title and description always
        // come from the item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared in this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio606445.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio606445.access$5500(this$0);
        this$0.showDialog(2);
    }
}
