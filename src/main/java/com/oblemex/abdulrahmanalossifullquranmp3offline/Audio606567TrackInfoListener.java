/*
 * Receives the result of a track-metadata lookup for one item and shows it in the activity's Track
 * Info dialog. It closes dialog 3, ends the pending info task and fills the title and description
 * from the item. Artist, album and year come from the result, or are blank when there is none. It
 * then refreshes the views, sets showingTrackInfo and calls scrollTrackInfoToTop before opening
 * dialog 2.
 */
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
		activity.endTrackInfoTask();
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
        // On this path the shoutcast text is always cleared, whatever the lookup returned.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
    	activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
    	activity.scrollTrackInfoToTop();
    	activity.showDialog(2);
	}

}
