/*
 * Shows the TrackInfo looked up for one item in Audio606544's dialog 2. Dialog 3 is removed and
 * stopMonitoringStream is called. The fields are then taken from the item and the lookup, the text
 * is updated, and makePlayNote runs right before the dialog appears.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606544TrackInfoListener
implements TrackInfoListener
{

	Audio606544TrackInfoListener(Audio606544 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	/**
	 * Dialog 3 is closed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopMonitoringStream();
		owner.trackInfoTitle = item.title;
		// A null trackInfo yields empty strings, so no nulls reach updateTrackInfoText() from
		// here.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared here, so Shoutcast details from an earlier stream result do not show for this
		// item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All text fields are set first, so the update reads a complete set.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.makePlayNote();
		owner.showDialog(2);
	}

	private final Audio606544 owner;
	private final AudioItem item;
}
