/*
 * Runnable that shows dialog 2 with track info built only from the AudioItem it was given. It
 * closes dialog 3, ends retrieval and fills the outer activity's info fields from the item's title
 * and description. It then refreshes the views and sets showingTrackInfo before the dialog
 * appears.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606598ShowTrackInfoTask implements Runnable {
	final /*synthetic*/ Audio606598 outer;
	final /*synthetic*/ AudioItem audioItem;

Audio606598ShowTrackInfoTask(Audio606598  outer, AudioItem i) {
			this.outer = outer;
		this.audioItem = i;
	}

	@Override
	public final void run() {
		// This sets the same fields as the track-info callback, with artist, album, year and
		// shoutcast always empty.
		this.outer.removeDialog(3);
		this.outer.endInfoRetrieval();
		// Unlike the track-info listener, this scrolls to the top before the fields change and the
		// views are refreshed.
		this.outer.scrollTrackInfoToTop();
		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
