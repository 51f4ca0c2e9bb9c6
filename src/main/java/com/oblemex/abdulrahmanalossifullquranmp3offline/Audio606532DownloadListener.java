/*
 * Connects one stream-metadata download to Audio606532: a StreamInfo is passed to showTrackInfo
 * along with the item captured when the listener was built.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606532DownloadListener implements MetadataTask.DownloadCallback {
    final Audio606532 activity;
    final AudioItem item;
    
    Audio606532DownloadListener(Audio606532 audio, AudioItem item) {
      activity = audio;
      this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
      activity.showTrackInfo(item, result);
    }
  
    @Override
    public final void onError(String p_html, int err) {
      // Only errors -3 and -1 keep the returned HTML; other codes are dropped without a message.
      if (err == -3 || err == -1) {
        // Overwrites any value stored earlier.
        activity.lastBadHtml = p_html;
      }
    }
  }
