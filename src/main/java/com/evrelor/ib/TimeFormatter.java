/*
 * Turns a count of seconds into clock-style text, adding an hours field only when it is needed.
 */
package com.evrelor.ib;

import java.util.Locale;

/**
 * Formats the player's times for the time views.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" once there are hours: 0 gives "0:00", 187 gives "3:07" and 3723 gives
     * "1:02:03".
     */
    public static String format(int seconds) {
        int hours = seconds / 3600;
        // This gives the minutes within the hour: 3723 / 60 = 62, and 62 % 60 = 2.
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
