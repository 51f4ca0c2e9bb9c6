/*
 * Per-request callback holding Audio606563 and the AudioItem being looked up, so a stream-metadata
 * result reaches the activity paired with the track it belongs to.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606563DownloadListener
  implements MetadataTask.DownloadCallback
{
  final Audio606563 activity;
  final AudioItem track;

  Audio606563DownloadListener(Audio606563 activity, AudioItem item)
  {
    this.activity = activity;
    this.track = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    // Hands the downloaded stream info for this track to the outer Audio606563.
    this.activity.showTrackInfo(this.track, info);
  }

  @Override
  public final void onError(String html, int error)
  {
    // Keeps the message in lastBadHtml only for codes -3 and -1. Other codes are dropped.
    if ((error == -3) || (error == -1))
      this.activity.lastBadHtml = html;
  }
}
