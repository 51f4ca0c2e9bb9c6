package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606572TrackInfoListener implements TrackInfoListener
{
    final Audio606572 this$0;
    final AudioItem val$item;
    
    Audio606572TrackInfoListener(final Audio606572 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog discards dialog 3 rather than only hiding it, so the next showDialog(3)
        // builds it afresh.
        this.this$0.removeDialog(3);
        this.this$0.stopBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without track info, artist, album and year are cleared so the previous track's values
        // are not shown. Title and description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Views are updated and the flag set before scrolling to the top and showing dialog 2.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshAdapter();
        this.this$0.showDialog(2);
    }
}
