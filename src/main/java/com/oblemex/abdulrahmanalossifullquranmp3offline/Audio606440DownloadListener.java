/*
 * Callback for one metadata request on Audio606440: a result goes to showTrackInfo with the item
 * it was made for, and errors can only write lastBadHtml.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606440DownloadListener implements MetadataTask.DownloadCallback {
	Audio606440DownloadListener(final Audio606440 _audio, final AudioItem _item) {
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info_) {
		audio.showTrackInfo(item, info_);
	}

	@Override
	public final void onError(String html_, int error_) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
		// dropped.
		if (error_ == -3 ||
				error_ == -1) {
			audio.lastBadHtml = html_;
		}
	}

	final Audio606440 audio;
	final AudioItem item;
}
