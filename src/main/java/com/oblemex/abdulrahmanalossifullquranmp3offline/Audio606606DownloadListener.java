/*
 * Forwards metadata results for one AudioItem to Audio606606. Stream info goes to showTrackInfo
 * together with the item, and an error string is kept in lastBadHtml for codes -1 and -3 only. Any
 * other code leaves lastBadHtml unchanged.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Callback bound to one AudioItem; stream info is passed on together with that item.
 */
final class Audio606606DownloadListener implements MetadataTask.DownloadCallback {
	private final AudioItem m_item;
	final Audio606606 activity;

	Audio606606DownloadListener(Audio606606 audio606606, AudioItem audioitem) {
		activity = audio606606;
		m_item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		activity.showTrackInfo(m_item, streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only these error codes carry the received page
		switch (i) {
		case -1:
		case -3:
			activity.lastBadHtml = s;
			break;
		}
	}
}
