package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606515ShowTrackInfoTask
  implements Runnable
{
  final Audio606515 this$0;
  final AudioItem val$item;

  Audio606515ShowTrackInfoTask(Audio606515 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Shows the info dialog with only title and description. Unlike the listener path,
    // prepareTrackInfoDialog runs here before the fields are set.
    this.this$0.removeDialog(3);
    this.this$0.cancelTrackInfoRequest();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.bindTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
