/*
 * Runnable for Audio606606 that closes dialog 3 and shows a long toast saying the track info could
 * not be fetched, with the activity as the toast's Context.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606606ErrorTask
  implements Runnable
{
  final Audio606606 activity;

  Audio606606ErrorTask(Audio606606 audio606606)
  {
    activity = audio606606;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
