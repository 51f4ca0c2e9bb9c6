package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

// Runnable in case it can't get track info
final class TrackInfoFailedRunnable implements Runnable {

	TrackInfoFailedRunnable(Audio606457 parent) {
		this.parent = parent;
	}

	@Override
	public final void run() {
		// Close the loading dialog
		parent.removeDialog(3);
		// Toast needs a looper thread, so run this on the parent's UI thread.
		Toast.makeText(parent,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
	
	private final Audio606457 parent;
}
