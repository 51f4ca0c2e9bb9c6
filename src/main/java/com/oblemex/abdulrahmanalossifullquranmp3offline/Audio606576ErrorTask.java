/*
 * Removes Audio606576's managed dialog 3, then shows a long toast saying the track info could not
 * be obtained.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606576ErrorTask implements Runnable {
   final Audio606576 activity;
   
   Audio606576ErrorTask(Audio606576 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
