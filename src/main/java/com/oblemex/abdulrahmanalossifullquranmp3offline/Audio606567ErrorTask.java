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
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();	
	}
	
}
