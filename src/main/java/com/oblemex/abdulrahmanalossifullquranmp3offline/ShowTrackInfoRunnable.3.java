/*
 * Runnable that removes dialog 3 and stops progress refresh and title blink on the activity. It
 * then fills the activity's track-info fields from the item's title and description, leaving
 * artist, album, year and shoutcast blank, refreshes the views and shows dialog 2.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class ShowTrackInfoRunnable implements Runnable{
	final Audio606506 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio606506 activity, final AudioItem item){
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run(){
		activity.removeDialog(3);
		activity.stopRefreshProgress();
		activity.stopTitleBlink();
	
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
