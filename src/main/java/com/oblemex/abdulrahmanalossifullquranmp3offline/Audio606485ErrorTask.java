/*
 * Runnable holding the Audio606485 screen, which owns dialog 3 and is the toast's Context; no
 * track info field is touched.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio606485ErrorTask implements Runnable {
    final Audio606485 outer;

    Audio606485ErrorTask(final Audio606485 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                            .show();
    }
}
