/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio606498 owner;

    TrackInfoErrorRunnable(Audio606498 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
