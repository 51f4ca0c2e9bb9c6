/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with the owner
 * serving as the toast's Context.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    
    TrackInfoErrorRunnable(Audio606547 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    private final Audio606547 owner;
}
