package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606567TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Audio606567 activity;
	
	Audio606567TrackInfoListener(Audio606567 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is closed first. Every field is filled in before dialog 2 is shown, since the
		// shown dialog depends on them.
		activity.removeDialog(3);
		Audio606567.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (null != trackinfo) {
	        activity.trackInfoArtist = trackinfo.artist;
	        activity.trackInfoAlbum = trackinfo.album;
	        activity.trackInfoYear = trackinfo.year;
        } else {
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
    	Audio606567.access$5100(activity);
        activity.showingTrackInfo = true;
    	Audio606567.access$5500(activity);
    	activity.showDialog(2);
	}

}
