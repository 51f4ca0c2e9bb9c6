/*
 * Passes stream info for the item bound at construction to showTrackInfo on the Audio606598
 * screen. On error it stores the returned text only for codes -3 and -1.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Receives the stream info of an audio item, and keeps the text of a failed
 * request.
 */
final class Audio606598DownloadListener implements MetadataTask.DownloadCallback {
	final /*synthetic*/ Audio606598 outer;
	final /*synthetic*/ AudioItem audioItem;

Audio606598DownloadListener(Audio606598  outer, AudioItem i) {
			this.outer = outer;
		this.audioItem = i;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		// No null check is made, so a null streamInfo reaches showTrackInfo unchanged.
		this.outer.showTrackInfo(this.audioItem, streamInfo);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		// Only the -3 and -1 codes keep the returned text.
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		// Each qualifying failure overwrites lastBadHtml; failures with other codes leave the
		// earlier text in place.
		this.outer.lastBadHtml = html;
	}
}
