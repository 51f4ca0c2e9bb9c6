/*
 * Holds the Audio606544 activity and the AudioItem of one request in private final fields, so the
 * download result always reaches the activity paired with the item it was started for.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Download callback tied to one track; shows its stream info on success.
 */
final class Audio606544DownloadListener
implements MetadataTask.DownloadCallback
{

	Audio606544DownloadListener(Audio606544 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCause) {
		// Only error causes -1 and -3 keep the returned HTML in lastBadHtml; all other causes are
		// ignored.
		if (errorCause != -1 && errorCause != -3) {
			return;
		} else {
			// Overwrites any value stored earlier.
			owner.lastBadHtml = html;
			return;
		}
	}

	private final Audio606544 owner;
	private final AudioItem item;
}
