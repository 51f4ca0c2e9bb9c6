/*
 * Links one stream-metadata download to Audio606538 and the item it was started for; a successful
 * StreamInfo is shown through showTrackInfo with that item.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606538DownloadListener implements MetadataTask.DownloadCallback {
	final Audio606538 activity;
	final AudioItem item;

	Audio606538DownloadListener(Audio606538 audio606538, AudioItem audioitem) {
		activity = audio606538;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		activity.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the page; every other code leaves lastFetchedHtml as it was.
		if (code != -3 && code != -1) {
			return;
		}
		// Overwrites any page stored before.
		activity.lastFetchedHtml = html;
	}
}
