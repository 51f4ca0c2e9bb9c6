/*
 * Runnable that opens Audio606492's dialog 2 for one item with no looked-up metadata: dialog 3 is
 * removed, the activity's track-info state is reset, the item's title and description are written,
 * the other fields are blanked, the views are refreshed and the dialog is shown.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606492ShowTrackInfoTask implements Runnable {
	
			final Audio606492 activity;
			final AudioItem item;
		
			Audio606492ShowTrackInfoTask(Audio606492 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}
			
			@Override
			public final void run() {
				// Shows dialog 2 with only the item's title and description. Unlike the loaded
				// path, prepareTrackInfoDisplay runs before the fields are filled.
				activity.removeDialog(3);
				Audio606492.resetTrackInfoState(activity);
				Audio606492.prepareTrackInfoDisplay(activity);
				activity.trackInfoTitle = item.title;
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";				
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				Audio606492.refreshTrackInfoViews(activity);				
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
		}
