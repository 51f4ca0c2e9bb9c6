/*
 * Runnable for a failed track-info lookup on Audio606440; it leaves the trackInfo fields,
 * showingTrackInfo and dialog 2 as they are.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606440ErrorTask implements Runnable {
	Audio606440ErrorTask(final Audio606440 _audio) {
		audio = _audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio606440 audio;
}
