/*
 * Runnable that reports a failed track-info lookup on the Audio606598 activity by dropping dialog
 * 3 and showing a long toast with the unable_to_get_track_info string.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows that the track info could not be fetched.
 */
final class Audio606598ErrorTask implements Runnable {
	final /*synthetic*/ Audio606598 outer;

Audio606598ErrorTask(Audio606598  audio) {
			this.outer = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, which uses the outer activity as its Context.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
