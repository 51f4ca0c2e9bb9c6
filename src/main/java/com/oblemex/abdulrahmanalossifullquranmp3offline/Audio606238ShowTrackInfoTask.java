/*
 * Runnable that opens dialog 2 for one item with no tag lookup, using only what the item itself
 * carries.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

// show the track information with only the title and description filled in

final class Audio606238ShowTrackInfoTask implements Runnable {
	Audio606238ShowTrackInfoTask(final Audio606238 _audio, final AudioItem _item) {
		audio = _audio;
		item = _item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.resetInfoState();

		// Here prepareInfoDialog runs before the fields are set. Artist, album and year are always
		// blank.
		audio.prepareInfoDialog();

		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		audio.updateInfoViews();
		// Raised after the views are updated and before showDialog(2), the same order the
		// tag-result listener uses.
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}

	final Audio606238 audio;
	final AudioItem item;
}
