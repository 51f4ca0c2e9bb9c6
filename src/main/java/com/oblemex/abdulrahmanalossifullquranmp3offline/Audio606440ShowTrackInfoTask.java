/*
 * Runnable that opens dialog 2 for one item with no tag lookup, using only the title and
 * description the item carries.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

// show the track information with only the title and description filled in

final class Audio606440ShowTrackInfoTask implements Runnable {
	Audio606440ShowTrackInfoTask(final Audio606440 _audio, final AudioItem _item) {
		audio = _audio;
		item = _item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.resetInfoState();

		// Here prepareInfoDialog runs before the trackInfo fields are set. Artist, album and year
		// are always blank.
		audio.prepareInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateInfoViews();
		// Raised after the views are updated and before showDialog(2), the same order the lookup
		// listener uses.
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}

	final Audio606440 audio;
	final AudioItem item;
}
