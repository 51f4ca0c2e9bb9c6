/*
 * Track-info listener for one item that fills the activity's track-info fields, taking artist,
 * album and year from the lookup result, then refreshes the views and shows dialog 2.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class TrackInfoCallback implements TrackInfoListener{
	final Audio606506 activity;
	final AudioItem item;

	TrackInfoCallback(final Audio606506 activity, final AudioItem item){
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.stopRefreshProgress();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and only the
		// item's title and description filled.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.stopTitleBlink();
		activity.showDialog(2);
	}
}
