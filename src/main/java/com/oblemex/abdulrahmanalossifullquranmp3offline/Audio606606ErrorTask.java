package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606606ErrorTask
  implements Runnable
{
  final Audio606606 this$0;

  Audio606606ErrorTask(Audio606606 audio606606)
  {
    this$0 = audio606606;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
