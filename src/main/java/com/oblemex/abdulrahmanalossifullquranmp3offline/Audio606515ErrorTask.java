/*
 * Runnable that ends a failed track-info request in Audio606515 by removing dialog 3 and showing a
 * long toast with the unable_to_get_track_info text.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606515ErrorTask
  implements Runnable
{
  final Audio606515 activity;

  Audio606515ErrorTask(Audio606515 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
