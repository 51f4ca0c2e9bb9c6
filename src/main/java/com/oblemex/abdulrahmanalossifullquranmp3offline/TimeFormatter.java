/*
 * Turns a millisecond count into clock text in whole seconds, dropping any remainder.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import java.util.Locale;

/** Formats a media time for the player's time labels. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; e.g. 65000 gives "1:05". */
    public static String format(int millis) {
        // Negative input shows as "0:00"; e.g. 3725000 gives 3725 s, so 1 h, 2 min and 5 s, or
        // "1:02:05". Locale.US keeps ASCII digits in any device locale.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
