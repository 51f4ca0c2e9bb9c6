/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable{
	final Audio606506 activity;
	
	TrackInfoErrorRunnable(final Audio606506 activity){
		this.activity = activity;
	}
	@Override
	public final void run(){
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
