package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606541ShowTrackInfoTask
	implements Runnable
{
	final Audio606541 this$0;
	final AudioItem item;
	
	@Override
	public final void run()
	{
		// Same display as the lookup callback, but only the item's title and description are
		// filled in.
		this.this$0.removeDialog(3);
		Audio606541.access$5300(this.this$0);
		Audio606541.access$5500(this.this$0);
		this.this$0.trackInfoTitle = item.title;
		// Cleared so fields from an earlier track do not remain on screen.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		Audio606541.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	Audio606541ShowTrackInfoTask(Audio606541 audio606541, AudioItem audioitem)
	{
		this.this$0 = audio606541;
		
		this.item = audioitem;
	}
}
