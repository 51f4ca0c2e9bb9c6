package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606532ShowTrackInfoTask implements Runnable {
    final Audio606532 this$0;
    final AudioItem val$item;
    
    Audio606532ShowTrackInfoTask(Audio606532 audio, AudioItem item) {
      this$0 = audio;
      val$item = item;
    }

    @Override
    public final void run() {
      // Shows the item title and description only, with the other fields blank.
      this$0.removeDialog(3);
      this$0.resetTrackInfo();
      // Here prepareTrackInfo runs before the fields are set, and refreshTrackInfoView runs after
      // them.
      this$0.prepareTrackInfo();
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.refreshTrackInfoView();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
    }
  }
