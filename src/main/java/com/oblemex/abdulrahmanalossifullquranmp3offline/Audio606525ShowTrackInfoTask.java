/*
 * Runnable that opens Audio606525's dialog 2 for one item from its own title and description
 * alone, with artist, album, year and Shoutcast left blank.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606525ShowTrackInfoTask implements Runnable {
    final Audio606525 audio;
        final AudioItem item;

        Audio606525ShowTrackInfoTask(Audio606525 audio, AudioItem item) {
            this.audio = audio;
        this.item = item;
        }

        /**
         * Used when no track info is available. It shows dialog 2 with only the item's title and
         * description.
         */
        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.clearTrackInfoTask();

            // On this path prepareTrackInfoDialog runs before the fields are filled;
            // Audio606525TrackInfoListener calls it after updateTrackInfoViews.
            audio.prepareTrackInfoDialog();

            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();

            audio.showingTrackInfo = true;

            audio.showDialog(2);
        }

    }
