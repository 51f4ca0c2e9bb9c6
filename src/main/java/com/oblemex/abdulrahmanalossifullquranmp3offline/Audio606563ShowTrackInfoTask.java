package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606563ShowTrackInfoTask
  implements Runnable
{
  final Audio606563 this$0;
  final AudioItem val$track;

  Audio606563ShowTrackInfoTask(Audio606563 paramAudio606563, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio606563;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio606563.access$5300(this.this$0);
    Audio606563.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    // Shows dialog 2 with the track's own title and description. Every lookup field is blank.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Audio606563.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
