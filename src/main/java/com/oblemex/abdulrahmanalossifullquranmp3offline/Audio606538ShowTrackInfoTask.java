package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606538ShowTrackInfoTask implements Runnable {
	final Audio606538 this$0;
	final AudioItem val$a;

	Audio606538ShowTrackInfoTask(Audio606538 audio606538, AudioItem audioitem) {
		this$0 = audio606538;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		// Same result as the listener path with no track info. Here the layout update runs before
		// showingTrackInfo is set to true.
		this$0.removeDialog(3);
		Audio606538.dismissTrackInfoDialog(this$0);
		Audio606538.updateTrackInfoLayout(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio606538.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
