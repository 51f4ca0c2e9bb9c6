/*
 * Runnable that removes dialog 3 and shows a long toast that track info could not be retrieved.
 * The owner is used as the toast's context.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606573ErrorTask implements Runnable {
    final Audio606573 owner;
    Audio606573ErrorTask(Audio606573  outer) { owner = outer; }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
