/*
 * Runnable for a failed track-info lookup on Audio606445; it touches no trackInfo field, no
 * showingTrackInfo flag and no dialog 2.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606445ErrorTask
    implements Runnable
{

    final Audio606445 activity;

    Audio606445ErrorTask(Audio606445 group)
    {
        activity = group;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
