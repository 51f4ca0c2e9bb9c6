/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be obtained.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606549ErrorTask implements Runnable
{
  private final Audio606549 activity;

  Audio606549ErrorTask(Audio606549 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
