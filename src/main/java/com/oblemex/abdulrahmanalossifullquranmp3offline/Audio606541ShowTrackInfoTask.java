/*
 * Runnable that opens dialog 2 of Audio606541 for one item with no lookup data, after removing
 * dialog 3 and calling endTrackInfoRetrieval.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606541ShowTrackInfoTask
	implements Runnable
{
	final Audio606541 activity;
	final AudioItem item;
	
	@Override
	public final void run()
	{
		// Same display as the lookup callback, but only the item's title and description are
		// filled in.
		this.activity.removeDialog(3);
		this.activity.endTrackInfoRetrieval();
		// scrollTrackInfoToTop runs before the fields are written on this path, but after
		// fillTrackInfoViews in Audio606541TrackInfoListener.
		this.activity.scrollTrackInfoToTop();
		this.activity.trackInfoTitle = item.title;
		// Cleared so fields from an earlier track do not remain on screen.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		this.activity.fillTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	Audio606541ShowTrackInfoTask(Audio606541 audio606541, AudioItem audioitem)
	{
		this.activity = audio606541;
		
		this.item = audioitem;
	}
}
