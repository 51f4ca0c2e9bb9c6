/*
 * Forwards the result of one stream-metadata download to Audio606492: a StreamInfo goes to
 * showTrackInfo together with the item this listener was built for.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606492DownloadListener implements MetadataTask.DownloadCallback {
	final Audio606492 activity;
	final AudioItem item;

	Audio606492DownloadListener(Audio606492 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String htmlResults, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml. Any other error code is
		// ignored.
		switch(errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml = htmlResults;
				break;
		}
	}

}
