/*
 * Receives MetadataTask download callbacks for one AudioItem and hands them to the Audio606549
 * activity: stream info goes to showTrackInfo along with the item, and error text may be kept in
 * the activity's lastBadHtml.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606549DownloadListener implements MetadataTask.DownloadCallback
{
  private final Audio606549 activity;
  private final AudioItem item;

  Audio606549DownloadListener(Audio606549 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String content, int code)
  {
    // Only codes -3 and -1 keep the received text
    if ((code == -3) || (code == -1)) {
      // Other codes are ignored, with no change to the activity.
      this.activity.lastBadHtml = content;
    }
  }
}
