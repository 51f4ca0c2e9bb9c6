package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606541TrackInfoListener
	implements TrackInfoListener
{
	final Audio606541 this$0;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// The dialog with id 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio606541.access$5300(this.this$0);
		this.this$0.trackInfoTitle = item.title;
		// When no info is returned, the fields are blanked so values from a previous track are not
		// shown.
		if(trackinfo != null)
		{
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		// Title and description always come from the item, not from the lookup.
		this.this$0.trackInfoDescription = item.description;
		Audio606541.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio606541.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}

	Audio606541TrackInfoListener(Audio606541 audio606541, AudioItem audioitem)
	{
		this.this$0 = audio606541;
		
		this.item = audioitem;
	}
}
