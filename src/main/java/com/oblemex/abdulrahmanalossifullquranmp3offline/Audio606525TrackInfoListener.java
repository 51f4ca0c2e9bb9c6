/*
 * Shows the result of a track-info lookup for one item in Audio606525's dialog 2.
 * clearTrackInfoTask runs right after dialog 3 is removed. The info fields are then filled from
 * the item and the lookup, updateTrackInfoViews applies them, and prepareTrackInfoDialog runs last
 * before showDialog(2).
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606525TrackInfoListener implements TrackInfoListener {
    final Audio606525 audio;
        final AudioItem item;

        Audio606525TrackInfoListener(Audio606525 audio, AudioItem item) {
            this.audio = audio;
        this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            audio.removeDialog(3);

            audio.clearTrackInfoTask();

            // The title always comes from the item. Artist, album and year come from trackInfo, or
            // are blank when it is null.
            audio.trackInfoTitle = item.title;
            if (null != trackInfo) {
                audio.trackInfoArtist = trackInfo.artist;

                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Always blank on this path.
            audio.trackInfoShoutcast = "";
            // The description, like the title, comes from the item and never from trackInfo.
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();

            // Set before showDialog(2), alongside the fields filled in above.
            audio.showingTrackInfo = true;

            // Runs after the fields are set here, the reverse of the order in
            // Audio606525ShowTrackInfoTask.
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }

    }
