/*
 * Forwards the result of a stream metadata download for one AudioItem to Audio606576. Stream info
 * goes to handleStreamInfo, and some error codes store the returned HTML on the activity.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606576DownloadListener implements MetadataTask.DownloadCallback {
   final Audio606576 activity;
   final AudioItem var$item;
   
   Audio606576DownloadListener(Audio606576 activity, AudioItem item) {
      this.activity = activity;
      this.var$item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.activity.handleStreamInfo(this.var$item, info);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are ignored.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
