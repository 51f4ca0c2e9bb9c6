/*
 * Callback that pairs one stream-metadata download with the item it was started for, and hands a
 * successful StreamInfo to Audio606515.showTrackInfo together with that item.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606515DownloadListener
  implements MetadataTask.DownloadCallback
{
  final Audio606515 activity;
  final AudioItem item;

  Audio606515DownloadListener(Audio606515 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.activity.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String streamUrl, int errorCode)
  {
    // Only codes -3 and -1 record the failing stream URL in lastBadHtml. Every other code is
    // ignored.
    switch (errorCode)
	{
		case -3:
    
    // Cases -3 and -1 do the same thing, and each overwrites any value stored before.
    this.activity.lastBadHtml = streamUrl;
    break;
    case -1:
        
        this.activity.lastBadHtml = streamUrl;
        
        break;
	}
    
    
  }
}
