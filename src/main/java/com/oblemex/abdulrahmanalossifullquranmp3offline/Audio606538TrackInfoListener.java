/*
 * Shows the TrackInfo looked up for one item in Audio606538's dialog 2. Title and description come
 * from the item, and artist, album and year from the lookup. The fields are written first,
 * refreshTrackInfoViews applies them, and updateTrackInfoLayout runs before the dialog is shown.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606538TrackInfoListener implements TrackInfoListener {
	final Audio606538 activity;
	final AudioItem item;

	Audio606538TrackInfoListener(Audio606538 audio606538, AudioItem audioitem) {
		activity = audio606538;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves artist, album and
		// year blank, and the Shoutcast field is always blank.
		activity.removeDialog(3);
		// dismissTrackInfoDialog is called before any field is written.
		Audio606538.dismissTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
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
		Audio606538.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio606538.updateTrackInfoLayout(activity);
		activity.showDialog(2);
	}
}
