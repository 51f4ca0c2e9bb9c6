package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606532TrackInfoListener implements TrackInfoListener {
    final Audio606532 this$0;
    final AudioItem val$item;
    
    Audio606532TrackInfoListener(Audio606532 audio, AudioItem item) {
      this$0 = audio;
      val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
      this$0.removeDialog(3);
      this$0.resetTrackInfo();
      this$0.trackInfoTitle = val$item.title;
      // With no info, artist, album and year are cleared so earlier values do not show through.
      if (info != null) {
        this$0.trackInfoArtist = info.artist;
        this$0.trackInfoAlbum = info.album;
        this$0.trackInfoYear = info.year;
      }
      else {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
      }
      // Always cleared for plain items, whatever info returned.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.refreshTrackInfoView();
      this$0.showingTrackInfo = true;
      this$0.prepareTrackInfo();
      this$0.showDialog(2);
    }
  }
