/*
 * A Runnable that closes dialog 3 on the given activity and shows a long toast saying that the
 * track info could not be retrieved.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606567ErrorTask implements Runnable {

	final Audio606567 activity;
	
	Audio606567ErrorTask(Audio606567 activity) {
		this.activity = activity;
	}
	
	@Override
    public final void run() {
    	activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
	
}
