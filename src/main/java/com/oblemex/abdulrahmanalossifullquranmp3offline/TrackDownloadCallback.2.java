/*
 * Hands a finished download for one AudioItem to the parent's showTrackInfo. Message text coded -1
 * or -3 is stored in the parent's lastBadHtml.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackDownloadCallback implements Downloader.DownloadCallback
{
    final Audio606522 parent;
    final AudioItem item;

    TrackDownloadCallback(Audio606522 audio, AudioItem audioitem)
    {
        parent = audio;
        item = audioitem;
        
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        parent.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Any other code returns without touching the parent.
        switch(i)
        {
        default:
            return;

        case -1: 
        case -3: 
            parent.lastBadHtml = s;
            break;
        }
    }
}
