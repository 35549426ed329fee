/*
 * Formats a millisecond duration as a clock string, adding an hours field from 3600 seconds.
 */
package mana.telugu.best.item.songs;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour. */
    public static String format(int millis) {
        // Integer division drops leftover milliseconds, so 1999 gives "0:01".
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            // For 3725000 ms, 3725 seconds gives 1, 62 % 60 = 2 and 5, so "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
