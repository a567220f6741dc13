/*
 * Singleton made on first getInstance. Its metrics object stays empty until init fills it.
 */
package com.lordavia.drum.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Holds the screen's display metrics, read from an activity by init.
 */
public class ScreenUtil {
    private static ScreenUtil instance;
    private final DisplayMetrics metrics = new DisplayMetrics();

    private ScreenUtil() {
    }

    public static synchronized ScreenUtil getInstance() {
        if (instance == null) {
            instance = new ScreenUtil();
        }
        return instance;
    }

    /**
     * Overwrites the same metrics object, so a later init replaces the earlier values.
     */
    public void init(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }
}
