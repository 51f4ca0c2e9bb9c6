package com.oblemex.abdulrahmanalossifullquranmp3offline;

// Runnable to show track info of an item without loaded details
final class ShowTrackInfoRunnable implements Runnable {
	/**
	 * This is used when no details are loaded: artist, album, year and shoutcast stay blank.
	 */
	ShowTrackInfoRunnable(Audio606457 parent,
						  AudioItem item) {
		this.parent = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		// Close the loading dialog
		parent.removeDialog(3);
		parent.clearTrackInfo();
		// Here populateTrackInfo runs before the fields below are assigned.
		parent.populateTrackInfo();
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.updateTrackInfoDescription();
		parent.showingTrackInfo = true;
		// Show the track info dialog
		parent.showDialog(2);
	}
	
	private final Audio606457 parent;
	private final AudioItem item;
}
