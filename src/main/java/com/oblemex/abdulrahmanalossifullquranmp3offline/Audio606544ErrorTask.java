/*
 * Runnable that removes Audio606544's dialog 3 and shows a long toast saying track info could not
 * be got.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606544ErrorTask implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio606544ErrorTask(Audio606544 activity) {
		owner = activity;
	}

	private final Audio606544 owner;
}
