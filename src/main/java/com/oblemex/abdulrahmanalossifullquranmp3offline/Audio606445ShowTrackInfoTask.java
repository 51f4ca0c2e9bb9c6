package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606445ShowTrackInfoTask implements Runnable {
    final AudioItem val$item;
    final Audio606445 this$0;

    Audio606445ShowTrackInfoTask(Audio606445 group, AudioItem audioitem) {
        this$0 = group;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback used when no TrackInfo is available. It fills the same fields as
        // the listener path, with only title and description set.
        this$0.removeDialog(3);
        Audio606445.access$5300(this$0);
        Audio606445.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio606445.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
