/*
 * Receives the outcome of a track-info lookup for one item and shows it in Audio606492's dialog 2.
 * Title and description always come from the item captured at construction. Artist, album and year
 * come from the lookup result, and the Shoutcast field is blanked.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606492TrackInfoListener implements TrackInfoListener {

	final Audio606492 activity;
	final AudioItem item;

	Audio606492TrackInfoListener(Audio606492 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo leaves artist, album and year blank. The views are refreshed before
		// showingTrackInfo is set and dialog 2 is shown.
		activity.removeDialog(3);
		Audio606492.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";				
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio606492.refreshTrackInfoViews(activity);				
		activity.showingTrackInfo = true;
		// On this path prepareTrackInfoDisplay runs after the fields are set and the views
		// refreshed, the reverse of Audio606492ShowTrackInfoTask.
		Audio606492.prepareTrackInfoDisplay(activity);
		activity.showDialog(2);
	}
}
