/*
 * Formats a duration in milliseconds as a clock string, mm:ss below one hour and hh:mm:ss from one
 * hour up, each field padded to two digits.
 */
package com.lordavia.core.file;

public class TimeFormat {
    public static String formatDuration(long ms) {
        // Integer division drops the milliseconds, so 59,999 ms gives 59 seconds, which formats as
        // "00:59".
        long seconds = ms / 1000;
        if (seconds < 60) {
            if (seconds < 10) {
                return "00:0" + seconds;
            } else {
                return "00:" + seconds;
            }
        } else if (seconds < 3600) {
            // For example, 754,000 ms gives 754 s, which splits into 12 min 34 s and formats as
            // "12:34".
            int secondTime = (int) (seconds % 60);
            int minuteTime = (int) (seconds / 60);
            String sm = (minuteTime < 10 ? "0" + minuteTime : "" + minuteTime);
            String ss = (secondTime < 10 ? "0" + secondTime : "" + secondTime);
            return sm + ":" + ss;
        } else {
            // For example, 3,725,000 ms gives 3725 s, i.e. 1 h 2 min 5 s, formatted "01:02:05";
            // hours are not capped, so 100 or more print three digits.
            int secondTime = (int) (seconds % 60);
            int minuteTime = (int) (seconds % 3600 / 60);
            int hourTime = (int) (seconds / 3600);
            String sh = (hourTime < 10 ? "0" + hourTime : "" + hourTime);
            String sm = (minuteTime < 10 ? "0" + minuteTime : "" + minuteTime);
            String ss = (secondTime < 10 ? "0" + secondTime : "" + secondTime);
            return sh + ":" + sm + ":" + ss;
        }

    }
}
