/*
 * Runnable holding the Audio606452 screen, which serves both as the owner of dialog 3 and as the
 * toast's Context.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

/**
 * Runnable class for notifying user that track info can't be obtained.
 */
final class Audio606452ErrorTask implements Runnable
{
// Data.

	/**
	 * Reference to enclosing object.
	 */
	final Audio606452 fx;

// Constructors.

	/**
	 * Create runnable object.
	 *
	 * @param fx Reference to enclosing object.
	 */
	Audio606452ErrorTask(Audio606452 fx)
	{
		this.fx = fx;
	}

// Methods.

	/**
	 * Notify user that track info can't be obtained.
	 */
	@Override
	public final void run()
	{
		// Only removes dialog 3. Unlike the other track info paths, it shows no dialog 2 and
		// leaves the trackInfo fields untouched.
		fx.removeDialog(3);
		// fx is an Activity, so it is passed straight in as the Context.
		Toast.makeText(fx, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
} // class Audio606452ErrorTask
