/*
 * Presents the TrackInfo found for one item in Audio606541's dialog 2. endTrackInfoRetrieval runs
 * once dialog 3 is gone, the six info fields are filled, fillTrackInfoViews applies them, and
 * scrollTrackInfoToTop runs just before showDialog(2).
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606541TrackInfoListener
	implements TrackInfoListener
{
	final Audio606541 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// The dialog with id 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.endTrackInfoRetrieval();
		this.activity.trackInfoTitle = item.title;
		// When no info is returned, the fields are blanked so values from a previous track are not
		// shown.
		if(trackinfo != null)
		{
			this.activity.trackInfoArtist = trackinfo.artist;
			this.activity.trackInfoAlbum = trackinfo.album;
			this.activity.trackInfoYear = trackinfo.year;
		} else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Cleared on every lookup result, so Shoutcast text from an earlier stream result does not
		// remain.
		this.activity.trackInfoShoutcast = "";
		// Title and description always come from the item, not from the lookup.
		this.activity.trackInfoDescription = item.description;
		this.activity.fillTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.scrollTrackInfoToTop();
		this.activity.showDialog(2);
	}

	Audio606541TrackInfoListener(Audio606541 audio606541, AudioItem audioitem)
	{
		this.activity = audio606541;
		
		this.item = audioitem;
	}
}
