/*
 * Runnable for Audio606538 that removes dialog 3 and shows a long toast saying track info could
 * not be got.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606538ErrorTask implements Runnable {
	final Audio606538 activity;

	Audio606538ErrorTask(Audio606538 audio606538) {
		activity = audio606538;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed before the message shows.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
