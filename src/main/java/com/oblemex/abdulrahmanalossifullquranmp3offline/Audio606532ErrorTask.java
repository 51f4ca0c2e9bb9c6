package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606532ErrorTask implements Runnable {
    final Audio606532 this$0;
    
    Audio606532ErrorTask(Audio606532 audio) {
      this$0 = audio;
    }

    @Override
    public final void run() {
      // Dialog 3 is closed and a toast is shown in place of the info dialog.
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
