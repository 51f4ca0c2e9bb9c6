/*
 * Runnable for Audio606541 that removes dialog 3 and then shows a long unable_to_get_track_info
 * toast.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606541ErrorTask
	implements Runnable
{
	final Audio606541 activity;
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio606541ErrorTask(Audio606541 audio606541)
	{
		this.activity = audio606541;
		
	}
}
