/*
 * Runnable that fills Audio606544's track-info fields from one item alone and shows dialog 2,
 * after removing dialog 3 and calling stopMonitoringStream.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are cleared.
 */
final class Audio606544ShowTrackInfoTask implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopMonitoringStream();
		// Called before the fields are filled here, unlike the listener path that calls it after
		// updateTrackInfoText().
		owner.makePlayNote();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// updateTrackInfoText reads the fields only after all six are assigned.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio606544ShowTrackInfoTask(Audio606544 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	private final Audio606544 owner;
	private final AudioItem item;
}
