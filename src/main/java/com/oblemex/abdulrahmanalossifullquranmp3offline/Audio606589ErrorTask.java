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
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed before the message appears.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
