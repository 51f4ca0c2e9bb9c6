/*
 * Passes the result of a metadata download for one AudioItem back to its activity. Stream info
 * goes to showTrackInfo together with the item. Error codes -1 and -3 store the returned html in
 * the activity's lastBadHtml field, and all other codes are dropped.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Callback for a metadata download tied to one item.
 */
final class Audio606567DownloadListener implements MetadataTask.DownloadCallback {

	final AudioItem item;
	final Audio606567 activity;
	
	Audio606567DownloadListener(Audio606567 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void onStreamInfo(com.oblemex.abdulrahmanalossifullquranmp3offline.StreamInfo streaminfo) {
		activity.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -1 and -3 keep the returned html on the activity. Other codes are ignored.
		switch (errorCode) {
		case -1:
		case -3:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
