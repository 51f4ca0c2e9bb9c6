package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606563ErrorTask
  implements Runnable
{
  final Audio606563 this$0;

  Audio606563ErrorTask(Audio606563 paramAudio606563)
  {
    this.this$0 = paramAudio606563;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the long toast that reports the failure.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
