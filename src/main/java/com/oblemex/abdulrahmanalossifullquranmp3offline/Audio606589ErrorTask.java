/*
 * Removes Audio606589's managed dialog 3 and then shows a long toast saying the track info could
 * not be obtained.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606589ErrorTask
  implements Runnable
{
  final Audio606589 owner;

  Audio606589ErrorTask(Audio606589 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is dismissed before the message appears.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
