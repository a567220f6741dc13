// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served here:
// only the members the app calls, behaving as on a machine with no ad network (no ad ever loads).
package com.facebook.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The ad-choices icon row of a native ad; with no ad it stays empty.
 */
public class AdOptionsView extends LinearLayout {

    public AdOptionsView(Context context, NativeAdBase nativeAd, ViewGroup adLayout) {
        super(context);
    }
}
