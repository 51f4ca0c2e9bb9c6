/*
 * Fills Audio606532's track-info fields from one item and the TrackInfo found for it, then shows
 * dialog 2. The item supplies title and description, and the lookup supplies artist, album and
 * year.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606532TrackInfoListener implements TrackInfoListener {
    final Audio606532 activity;
    final AudioItem item;
    
    Audio606532TrackInfoListener(Audio606532 audio, AudioItem item) {
      activity = audio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
      activity.removeDialog(3);
      // resetTrackInfo runs before any field is written.
      activity.resetTrackInfo();
      activity.trackInfoTitle = item.title;
      // With no info, artist, album and year are cleared so earlier values do not show through.
      if (info != null) {
        activity.trackInfoArtist = info.artist;
        activity.trackInfoAlbum = info.album;
        activity.trackInfoYear = info.year;
      }
      else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      // Always cleared for plain items, whatever info returned.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.refreshTrackInfoView();
      activity.showingTrackInfo = true;
      // prepareTrackInfo runs after the views are refreshed here, unlike
      // Audio606532ShowTrackInfoTask, which calls it before the fields are set.
      activity.prepareTrackInfo();
      activity.showDialog(2);
    }
  }
