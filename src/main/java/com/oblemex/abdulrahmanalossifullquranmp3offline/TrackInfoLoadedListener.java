package com.oblemex.abdulrahmanalossifullquranmp3offline;

// Listener for receiving track info
final class TrackInfoLoadedListener implements TrackInfoListener {
	TrackInfoLoadedListener(Audio606457 parent,
							AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see com.oblemex.abdulrahmanalossifullquranmp3offline.TrackInfoListener#onTrackInfo(com.oblemex.abdulrahmanalossifullquranmp3offline.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Close the loading dialog
		parent.removeDialog(3);
		// After clearing, the title and description always come from the item. Only artist, album
		// and year come from info, and they are blank when info is null.
		parent.clearTrackInfo();
		parent.trackInfoTitle = item.title;
		if (info != null) {
			parent.trackInfoArtist = info.artist;
			parent.trackInfoAlbum = info.album;
			parent.trackInfoYear = info.year;
		}
		else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.updateTrackInfoDescription();
		parent.showingTrackInfo = true;
		// The dialog is brought to its top after every field is set and before it is shown.
		parent.populateTrackInfo();
		// Show the track info dialog
		parent.showDialog(2);
	}
	
	private final Audio606457 parent;
	private final AudioItem item;

}
