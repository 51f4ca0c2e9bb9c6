package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606515DownloadListener
  implements MetadataTask.DownloadCallback
{
  final Audio606515 this$0;
  final AudioItem val$item;

  Audio606515DownloadListener(Audio606515 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.this$0.showTrackInfo(this.val$item, streamInfo);
  }

  @Override
  public final void onError(String streamUrl, int errorCode)
  {
    // Only codes -3 and -1 record the failing stream URL in lastBadHtml. Every other code is
    // ignored.
    switch (errorCode)
	{
		case -3:
    
    this.this$0.lastBadHtml = streamUrl;
    break;
    case -1:
        
        this.this$0.lastBadHtml = streamUrl;
        
        break;
	}
    
    
  }
}
