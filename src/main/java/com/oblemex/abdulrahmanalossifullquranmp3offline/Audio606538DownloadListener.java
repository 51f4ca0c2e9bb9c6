package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606538DownloadListener implements MetadataTask.DownloadCallback {
	final Audio606538 this$0;
	final AudioItem val$a;

	Audio606538DownloadListener(Audio606538 audio606538, AudioItem audioitem) {
		this$0 = audio606538;
		val$a = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		this$0.showTrackInfo(val$a, streaminfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the page; every other code leaves lastFetchedHtml as it was.
		if (code != -3 && code != -1) {
			return;
		}
		this$0.lastFetchedHtml = html;
	}
}
