/*
 * Runnable that opens Audio606538's dialog 2 for one item from its title and description alone,
 * after removing dialog 3 and calling the static dismissTrackInfoDialog.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606538ShowTrackInfoTask implements Runnable {
	final Audio606538 activity;
	final AudioItem item;

	Audio606538ShowTrackInfoTask(Audio606538 audio606538, AudioItem audioitem) {
		activity = audio606538;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Same result as the listener path with no track info. Here the layout update runs before
		// showingTrackInfo is set to true.
		activity.removeDialog(3);
		Audio606538.dismissTrackInfoDialog(activity);
		Audio606538.updateTrackInfoLayout(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// refreshTrackInfoViews runs only after all six fields are written.
		Audio606538.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
