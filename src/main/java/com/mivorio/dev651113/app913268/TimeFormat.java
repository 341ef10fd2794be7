/*
 * Turns milliseconds into h:mm:ss, or into m:ss when the time is under one hour.
 */
package com.mivorio.dev651113.app913268;

import java.util.Locale;

/**
 * Formats a playback time. Example: 75000 ms gives "1:15", 3725000 ms gives "1:02:05".
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        // Negative times count as zero and part seconds are cut off, so -500 gives "0:00" and
        // 59999 gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
