package com.lordavia.core.util;

import android.util.Log;

/**
 * The app's debug log over android.util.Log. Messages go out only while enabled; MyApp turns it
 * off at start.
 */
public class LogUtils {
    /**
     * Every message shares this one tag, so logcat can be filtered by it.
     */
    private static final String TAG = "DrumPad";
    /**
     * Starts as true, so anything logged before MyApp turns logging off still goes out.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }

    public static void error(String msg, Throwable tr) {
        if (enabled) {
            Log.e(TAG, msg, tr);
        }
    }
}
