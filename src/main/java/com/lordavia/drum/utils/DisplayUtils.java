package com.lordavia.drum.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * Rounds to the nearest pixel, the same way as (int) (dp * density + 0.5f).
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds halves up: 3 dp at density 1.5 is 4.5, which gives 5
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
