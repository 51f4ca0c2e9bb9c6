package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606492TrackInfoListener implements TrackInfoListener {

	final Audio606492 this$0;
	final AudioItem val$item;

	Audio606492TrackInfoListener(Audio606492 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo leaves artist, album and year blank. The views are refreshed before
		// showingTrackInfo is set and dialog 2 is shown.
		this$0.removeDialog(3);
		Audio606492.resetTrackInfoState(this$0);
		this$0.trackInfoTitle = val$item.title;
		if(trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";				
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio606492.refreshTrackInfoViews(this$0);				
		this$0.showingTrackInfo = true;
		Audio606492.prepareTrackInfoDisplay(this$0);
		this$0.showDialog(2);
	}
}
