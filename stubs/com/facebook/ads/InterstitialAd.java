// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served here:
// only the members the app calls, behaving as on a machine with no ad network (no ad ever loads).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Never loads, so show has nothing to show: a load ends in the listener's onError, called on the
 * main thread as the network's answer would be.
 */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    /**
     * The SDK uses the placement id to request an ad; this stub ignores both arguments.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, new AdError(1000, "Network Error: no ad network"));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
