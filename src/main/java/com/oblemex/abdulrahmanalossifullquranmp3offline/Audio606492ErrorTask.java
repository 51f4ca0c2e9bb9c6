/*
 * Runnable for Audio606492 that removes dialog 3 and tells the user, in a long toast, that track
 * info could not be retrieved.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606492ErrorTask implements Runnable {
				final Audio606492 activity;

				Audio606492ErrorTask(Audio606492 activity) {
					this.activity = activity;
				}

				@Override
				public final void run() {
					// Dialog 3 is closed and a toast is shown instead of dialog 2.
					activity.removeDialog(3);
					Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			}
