package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606563DownloadListener
  implements MetadataTask.DownloadCallback
{
  final Audio606563 activity;
  final AudioItem track;

  Audio606563DownloadListener(Audio606563 paramAudio606563, AudioItem paramAudioItem)
  {
    this.activity = paramAudio606563;
    this.track = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    // Hands the downloaded stream info for this track to the outer Audio606563.
    this.activity.showTrackInfo(this.track, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Keeps the message in lastBadHtml only for codes -3 and -1. Other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
