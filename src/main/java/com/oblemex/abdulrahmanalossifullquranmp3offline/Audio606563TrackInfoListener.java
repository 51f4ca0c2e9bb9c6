package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606563TrackInfoListener
  implements TrackInfoListener
{
  final Audio606563 this$0;
  final AudioItem val$track;

  Audio606563TrackInfoListener(Audio606563 paramAudio606563, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio606563;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio606563.access$5300(this.this$0);
    // The title and description come from the track, not from the lookup.
    this.this$0.trackInfoTitle = this.val$track.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // Blanked so values from an earlier track do not show in dialog 2.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Audio606563.access$5100(this.this$0);
    // Set before showDialog(2).
    this.this$0.showingTrackInfo = true;
    Audio606563.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
