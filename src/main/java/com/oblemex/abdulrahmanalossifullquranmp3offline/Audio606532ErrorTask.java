/*
 * Runnable that Audio606532 posts to close dialog 3 and tell the user, with a long toast, that
 * track info could not be got.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606532ErrorTask implements Runnable {
    final Audio606532 activity;
    
    Audio606532ErrorTask(Audio606532 audio) {
      activity = audio;
    }

    @Override
    public final void run() {
      // Dialog 3 is closed and a toast is shown in place of the info dialog.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
