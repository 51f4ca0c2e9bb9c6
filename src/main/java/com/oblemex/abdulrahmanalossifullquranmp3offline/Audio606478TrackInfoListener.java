/*
 * Turns a tag lookup result for one track into dialog 2 on Audio606478. The fields are reset
 * first. Title and description then come from the track, and artist, album and year from the tags
 * when present. The views are updated, the flag is raised, and the dialog is prepared just before
 * showDialog(2).
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606478TrackInfoListener implements TrackInfoListener {
    final Audio606478 owner;
    final AudioItem currentTrack;

    Audio606478TrackInfoListener(Audio606478 audio, AudioItem audioItem) {
        this.owner = audio;
        this.currentTrack = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoState();
        this.owner.trackInfoTitle = this.currentTrack.title;
        // Without tags, artist, album and year are set to empty strings so no values from the
        // previous track remain. The shoutcast field is always cleared.
        if (tags != null) {
            this.owner.trackInfoArtist = tags.artist;
            this.owner.trackInfoAlbum = tags.album;
            this.owner.trackInfoYear = tags.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.currentTrack.description;
        // Runs after every field assignment, so any new field has to be set above this call.
        this.owner.updateTrackInfoViews();
        // The flag is set before the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
