package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606563DownloadListener
  implements MetadataTask.DownloadCallback
{
  final Audio606563 this$0;
  final AudioItem val$track;

  Audio606563DownloadListener(Audio606563 paramAudio606563, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio606563;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    // Hands the downloaded stream info for this track to the outer Audio606563.
    Audio606563.access$3300(this.this$0, this.val$track, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Keeps the message in lastBadHtml only for codes -3 and -1. Other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
