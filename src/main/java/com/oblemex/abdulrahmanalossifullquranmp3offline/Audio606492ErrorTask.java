package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606492ErrorTask implements Runnable {
				final Audio606492 this$0;

				Audio606492ErrorTask(Audio606492 activity) {
					this$0 = activity;
				}

				@Override
				public final void run() {
					// Dialog 3 is closed and a toast is shown instead of dialog 2.
					this$0.removeDialog(3);
					Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			}
