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
		Audio606541.access$5300(this.activity);
		Audio606541.access$5500(this.activity);
		this.activity.trackInfoTitle = item.title;
		// Cleared so fields from an earlier track do not remain on screen.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		Audio606541.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	Audio606541ShowTrackInfoTask(Audio606541 audio606541, AudioItem audioitem)
	{
		this.activity = audio606541;
		
		this.item = audioitem;
	}
}
