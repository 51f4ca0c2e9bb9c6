package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Audio606522 parent;

    TrackInfoErrorTask(Audio606522 audio)
    {
        parent = audio;
    }

    @Override
    public final void run()
    {
        parent.removeDialog(3);
        // Dialog 3 is removed first so the message isn't hidden
        // behind it.
        Toast.makeText(parent, com.oblemex.abdulrahmanalossifullquranmp3offline.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
