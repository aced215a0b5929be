// Stand-in for the unserved PictureSelector v2.2.3 library (com.luck.picture.lib): date/time helpers.
package com.luck.picture.lib.tools;

import java.util.Locale;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Formats a duration in milliseconds as minutes and seconds, "mm:ss" (e.g. 75000 gives "01:15";
     * 3725000 gives "62:05").
     */
    public static String timeParse(long duration) {
        long seconds = Math.round(duration / 1000.0);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
