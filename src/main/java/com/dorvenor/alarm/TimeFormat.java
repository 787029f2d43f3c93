/*
 * Formats durations and dates as display strings.
 */
package com.dorvenor.alarm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormat {
    /**
     * time is in seconds and hours wrap at 24, so 3725 gives 01:02:05 and 90000 gives 01:00:00.
     */
    public static String formatDuration(long time) {
        long seconds = time%60;
        long minutes = time/60%60;
        long hours = time/3600%24;

        String ans = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        return ans;
    }

    public static String formatDate(Date cal) {
        // Uses the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
        String ans = String.format("%s", formatter.format(cal));
        return ans;
    }
}
