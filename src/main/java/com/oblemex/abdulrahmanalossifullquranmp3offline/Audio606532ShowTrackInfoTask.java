/*
 * Runnable that shows dialog 2 of Audio606532 for one item with no lookup result, after removing
 * dialog 3 and calling resetTrackInfo.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606532ShowTrackInfoTask implements Runnable {
    final Audio606532 activity;
    final AudioItem item;
    
    Audio606532ShowTrackInfoTask(Audio606532 audio, AudioItem item) {
      activity = audio;
      this.item = item;
    }

    @Override
    public final void run() {
      // Shows the item title and description only, with the other fields blank.
      activity.removeDialog(3);
      // resetTrackInfo runs right after dialog 3 is removed, before any field is written.
      activity.resetTrackInfo();
      // Here prepareTrackInfo runs before the fields are set, and refreshTrackInfoView runs after
      // them.
      activity.prepareTrackInfo();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.refreshTrackInfoView();
      // showingTrackInfo is set only after refreshTrackInfoView, right before the dialog is shown.
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
  }
