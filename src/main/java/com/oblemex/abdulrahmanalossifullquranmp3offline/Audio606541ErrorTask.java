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
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}

	Audio606541ErrorTask(Audio606541 audio606541)
	{
		this.activity = audio606541;
		
	}
}
