/*
 * Reads which PlayerType to use from the private preferences file named after AudioActivity, under
 * PLAYER_TYPE, falling back to STREAM when nothing is stored.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.content.Context;

/** The player settings kept in the app's preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(
                "com.oblemex.abdulrahmanalossifullquranmp3offline.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
