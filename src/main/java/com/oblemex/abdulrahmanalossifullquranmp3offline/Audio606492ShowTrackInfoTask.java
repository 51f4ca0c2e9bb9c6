package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606492ShowTrackInfoTask implements Runnable {
	
			final Audio606492 this$0;
			final AudioItem val$item;
		
			Audio606492ShowTrackInfoTask(Audio606492 activity, AudioItem item) {
				this$0 = activity;
				val$item = item;
			}
			
			@Override
			public final void run() {
				// Shows dialog 2 with only the item's title and description. Unlike the loaded
				// path, prepareTrackInfoDisplay runs before the fields are filled.
				this$0.removeDialog(3);
				Audio606492.resetTrackInfoState(this$0);
				Audio606492.prepareTrackInfoDisplay(this$0);
				this$0.trackInfoTitle = val$item.title;
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";				
				this$0.trackInfoShoutcast = "";
				this$0.trackInfoDescription = val$item.description;
				Audio606492.refreshTrackInfoViews(this$0);				
				this$0.showingTrackInfo = true;
				this$0.showDialog(2);
			}
		}
