/*
 * A Runnable that closes dialog 3 on the Audio606593 screen held in outer, which also serves as
 * the Context for a long toast saying the track info could not be fetched.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606593ErrorTask
implements Runnable {
    final Audio606593 outer;

    Audio606593ErrorTask(Audio606593 audio606593) {
        this.outer = audio606593;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay on screen behind
        // the message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
