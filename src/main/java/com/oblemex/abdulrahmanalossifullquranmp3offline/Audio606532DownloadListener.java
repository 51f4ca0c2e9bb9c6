package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606532DownloadListener implements MetadataTask.DownloadCallback {
    final Audio606532 this$0;
    final AudioItem val$item;
    
    Audio606532DownloadListener(Audio606532 audio, AudioItem item) {
      this$0 = audio;
      val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
      this$0.showTrackInfo(val$item, result);
    }
  
    @Override
    public final void onError(String p_html, int err) {
      // Only errors -3 and -1 keep the returned HTML; other codes are dropped without a message.
      if (err == -3 || err == -1) {
        this$0.lastBadHtml = p_html;
      }
    }
  }
