/*
 * Forwards a stream metadata download result for one AudioItem to Audio606589. Stream info goes to
 * showTrackInfo, and some error codes store the returned HTML in the owner's lastBadHtml.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606589DownloadListener
  implements MetadataTask.DownloadCallback
{
  final Audio606589 owner;
  final AudioItem item;

  Audio606589DownloadListener(Audio606589 owner, AudioItem item)
  {
    this.owner = owner; this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -1 and -3 record the returned HTML. Code -2 and every other code are ignored.
    switch (code)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.owner.lastBadHtml = html;
  }
}
