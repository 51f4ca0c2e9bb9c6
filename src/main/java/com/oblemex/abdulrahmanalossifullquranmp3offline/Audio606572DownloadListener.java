package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606572DownloadListener implements MetadataTask.DownloadCallback
{
    final Audio606572 this$0;
    final AudioItem val$item;
    
    Audio606572DownloadListener(final Audio606572 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the returned string; other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$item, streamInfo);
    }
}
