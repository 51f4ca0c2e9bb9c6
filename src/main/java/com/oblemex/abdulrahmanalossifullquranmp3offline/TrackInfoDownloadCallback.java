/*
 * Routes a metadata download result back to the owner: stream info goes to showTrackInfo with the
 * stored item, while an error records its URL only for statuses -3 and -1 and is otherwise
 * ignored.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackInfoDownloadCallback implements MetadataTask.DownloadCallback {
    TrackInfoDownloadCallback(Audio606547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    
    @Override
    public final void onStreamInfo(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int status) {
        switch(status) {
        case -3:
        case -1:
            owner.lastCheckedUrl = url;
            break;
        }
    }
    
    private final Audio606547 owner;
    private final AudioItem item;
}
