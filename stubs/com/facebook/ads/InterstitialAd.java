// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served here:
// only the members the app calls, behaving as on a machine with no ad network (no ad ever loads).
package com.facebook.ads;

/**
 * Never loads, so show has nothing to show.
 */
public class InterstitialAd implements Ad {

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
