/*
 * Integer division drops the milliseconds: 3723500 ms is 3723 s, which is 1 hour, 2 minutes and 3
 * seconds and prints "1:02:03", while 65000 ms prints "1:05".
 */
package com.ixtabex.khalid_aljalil;

import java.util.Locale;

// Formats a millisecond time as "m:ss", or "h:mm:ss" from an hour.
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(final int ms) {
        final int seconds = ms / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
