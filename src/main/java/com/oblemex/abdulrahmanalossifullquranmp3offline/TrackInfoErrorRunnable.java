/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio606469 activity;

    TrackInfoErrorRunnable(Audio606469 audio606469) {
        activity = audio606469;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
