/*
 * A Runnable that shows dialog 2 for an item using only the item's own title and description. It
 * removes dialog 3, ends the info task and calls scrollTrackInfoToTop before writing the fields.
 * It then clears artist, album, year and shoutcast to empty strings, refreshes the views, sets
 * showingTrackInfo and opens the dialog.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Handles the case with no track info. It shows dialog 2 with only title and description, and the
 * other fields are empty.
 */
final class Audio606567ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio606567 activity;
	
	Audio606567ShowTrackInfoTask(Audio606567 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
    public final void run() {
		activity.removeDialog(3);
		activity.endTrackInfoTask();
		// scrollTrackInfoToTop runs here before the fields are set, unlike the order in Audio606567TrackInfoListener.
		activity.scrollTrackInfoToTop();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
    	activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
    	activity.showDialog(2);
	}
	
}
