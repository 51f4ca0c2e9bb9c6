/*
 * Runnable for a failed track-info lookup on Audio606462; it changes no trackInfo field and leaves
 * showingTrackInfo as it was.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final
class Audio606462ErrorTask implements Runnable {
    final Audio606462 audio;

    Audio606462ErrorTask( Audio606462 audio ) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // On failure, dialog 3 is removed and a long toast is shown instead of the info dialog.
        audio.removeDialog( 3 );
        Toast.makeText( audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG ).show();
    }
}
