/*
 * Receives the result of a track-info lookup for one AudioItem and shows it in Audio606598's
 * dialog 2. The title and description come from the item, and artist, album and year come from the
 * TrackInfo when one arrives. The shoutcast field is always cleared. Retrieval is ended and the
 * views are refreshed before the dialog opens.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606598TrackInfoListener implements TrackInfoListener {
	final /*synthetic*/ Audio606598 outer;
	final /*synthetic*/ AudioItem audioItem;

Audio606598TrackInfoListener(Audio606598  outer, AudioItem i) {
			this.outer = outer;
		this.audioItem = i;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);

		this.outer.endInfoRetrieval();
		this.outer.trackInfoTitle = this.audioItem.title;

		// A null trackInfo gives empty strings rather than nulls for artist, album and year.
		if (trackInfo != null) {
			// The TrackInfo values are copied as they are, so a null field inside a non-null
			// TrackInfo stays null here.
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.updateTrackInfoViews();
		// The flag is set before showDialog(2) is called.
		this.outer.showingTrackInfo = true;
		// The scroll comes after updateTrackInfoViews, so it applies to the text just set.
		this.outer.scrollTrackInfoToTop();
		this.outer.showDialog(2);
	}
}
