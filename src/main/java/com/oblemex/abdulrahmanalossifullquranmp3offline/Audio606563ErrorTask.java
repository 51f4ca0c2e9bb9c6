/*
 * Runnable for Audio606563 used when track info cannot be retrieved; it closes dialog 3 and
 * reports the failure in a long toast.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606563ErrorTask
  implements Runnable
{
  final Audio606563 activity;

  Audio606563ErrorTask(Audio606563 paramAudio606563)
  {
    this.activity = paramAudio606563;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the long toast that reports the failure.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
