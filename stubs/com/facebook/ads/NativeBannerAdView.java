// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served here:
// only the members the app calls, behaving as on a machine with no ad network (no ad ever loads).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeBannerAdView {
    public enum Type {
        HEIGHT_50,
        HEIGHT_100,
        HEIGHT_120
    }

    /**
     * An ad that never loaded has nothing to render: null, which the caller takes as a failure.
     */
    public static View render(Context context, NativeBannerAd nativeBannerAd, Type type) {
        return null;
    }
}
