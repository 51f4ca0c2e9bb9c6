package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606445ErrorTask
    implements Runnable
{

    final Audio606445 this$0;

    Audio606445ErrorTask(Audio606445 group)
    {
        this$0 = group;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
