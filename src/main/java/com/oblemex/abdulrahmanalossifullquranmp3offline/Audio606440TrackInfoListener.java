/*
 * Turns a tag result for one item into dialog 2 on Audio606440. Dialog 3 is removed and the
 * trackInfo fields are filled from the item and the result. The views are then updated, and the
 * dialog is prepared and shown.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606440TrackInfoListener implements TrackInfoListener {
	Audio606440TrackInfoListener(final Audio606440 _audio, final AudioItem _item) {
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo_) {
		audio.removeDialog(3);

		// Fields are set after resetInfoState and before updateInfoViews, so the views show these
		// trackInfo values.
		audio.resetInfoState();

		audio.trackInfoTitle = item.title;

		// A null result still opens dialog 2, with artist, album and year blank.
		if (trackInfo_ != null) {
			audio.trackInfoArtist = trackInfo_.artist;
			audio.trackInfoAlbum = trackInfo_.album;
			audio.trackInfoYear = trackInfo_.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateInfoViews();
		audio.showingTrackInfo = true;

		// Called only after the fields and views are set, while the no-lookup task calls it right
		// after resetInfoState.
		audio.prepareInfoDialog();
		audio.showDialog(2);
	}

	final Audio606440 audio;
	final AudioItem item;
}
