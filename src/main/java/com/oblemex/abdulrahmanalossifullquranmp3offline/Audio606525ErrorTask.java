/*
 * Runnable that Audio606525 can post when track info cannot be obtained; it drops dialog 3 and
 * shows a long unable_to_get_track_info toast.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.widget.Toast;

final class Audio606525ErrorTask implements Runnable {
    final Audio606525 audio;

        Audio606525ErrorTask(Audio606525 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Removes dialog 3 and shows a toast instead of the info dialog.
            audio.removeDialog(3);

            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
