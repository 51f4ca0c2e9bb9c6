/*
 * Download listener for one item: a result is passed to the activity's showTrackInfo, while an
 * error only records its URL for codes -3 and -1.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackDownloadListener implements Downloader.DownloadListener{

	final Audio606506 activity;
	final AudioItem item;

	TrackDownloadListener(final Audio606506 activity, final AudioItem item){
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onDownloadResult(final DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(final String url, final int errorCode) {
		switch (errorCode){
		/*
		 * Save the most recent URL that caused one of these errors.
		 */
		case -3:
		case -1:
			activity.lastErrorHtml = url;
			break;
		// Any other error code leaves lastErrorHtml unchanged.
		default:
				break;
		}
	}
}
