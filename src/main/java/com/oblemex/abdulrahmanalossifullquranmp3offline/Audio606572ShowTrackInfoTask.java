package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606572ShowTrackInfoTask implements Runnable
{
    final Audio606572 this$0;
    final AudioItem val$item;
    
    Audio606572ShowTrackInfoTask(final Audio606572 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // This is the same fallback as having no track info. The info is scrolled to its top here
        // before the fields change.
        this.this$0.removeDialog(3);
        this.this$0.stopBlink();
        this.this$0.refreshAdapter();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
