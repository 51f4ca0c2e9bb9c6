/*
 * Turns a tag result for one item into dialog 2 on Audio606238. It removes dialog 3, fills the
 * info fields from the item and the result, updates the views, and then prepares and shows the
 * dialog.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606238TrackInfoListener implements TrackInfoListener {
	Audio606238TrackInfoListener(final Audio606238 _audio, final AudioItem _item) {
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo_) {
		audio.removeDialog(3);

		// Fields are set after resetInfoState and before updateInfoViews, so the views show these
		// values.
		audio.resetInfoState();

		audio.infoTitle = item.title;

		// A null result still opens dialog 2, with artist, album and year blank.
		if (trackInfo_ != null) {
			audio.infoArtist = trackInfo_.artist;
			audio.infoAlbum = trackInfo_.album;
			audio.infoYear = trackInfo_.year;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}

		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		audio.updateInfoViews();
		audio.showingTrackInfo = true;

		// Called only after the fields and views are set, while the no-lookup task calls it right
		// after resetInfoState.
		audio.prepareInfoDialog();
		audio.showDialog(2);
	}

	final Audio606238 audio;
	final AudioItem item;
}
