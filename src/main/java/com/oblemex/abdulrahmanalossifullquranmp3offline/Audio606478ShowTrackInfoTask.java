/*
 * Runnable that opens dialog 2 for one track on Audio606478 without a tag lookup, from the track's
 * own title and description.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

final class Audio606478ShowTrackInfoTask implements Runnable {
    final Audio606478 owner;
    final AudioItem currentTrack;

    Audio606478ShowTrackInfoTask(Audio606478 audio, AudioItem audioItem) {
        this.owner = audio;
        this.currentTrack = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a tag lookup that returned no tags: title and description come from the
        // track and every other field is empty.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoState();
        // Called before the fields are set, while the listener calls it after updateTrackInfoViews
        // and the flag.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.currentTrack.title;
        // audio and this.owner are the same screen, so assignments through either one write the
        // same fields.
        Audio606478 audio = this.owner;
        this.owner.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.currentTrack.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
