/*
 * Runnable for a failed track-info lookup on Audio606478: dialog 3 is removed and a long toast is
 * shown, and the track info fields are not changed.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606478ErrorTask implements Runnable {
    final Audio606478 owner;

    Audio606478ErrorTask(Audio606478 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
