package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606538ErrorTask implements Runnable {
	final Audio606538 this$0;

	Audio606538ErrorTask(Audio606538 audio606538) {
		this$0 = audio606538;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Toast duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
