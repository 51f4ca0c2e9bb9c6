package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606538TrackInfoListener implements TrackInfoListener {
	final Audio606538 this$0;
	final AudioItem val$a;

	Audio606538TrackInfoListener(Audio606538 audio606538, AudioItem audioitem) {
		this$0 = audio606538;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves artist, album and
		// year blank, and the Shoutcast field is always blank.
		this$0.removeDialog(3);
		Audio606538.dismissTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$a.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio606538.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio606538.updateTrackInfoLayout(this$0);
		this$0.showDialog(2);
	}
}
