package com.lordavia.core.ad;

import android.app.Activity;

/**
 * An interstitial service driven by the activity it shows over.
 */
public interface SwitchAdService extends InterstitialService {
    /**
     * preload takes an activity but no listener; load takes both.
     */
    void preload(Activity activity);

    void show(Activity activity);

    void showSafe(Activity activity);

    void load(Activity activity, Listener listener);

    void hide(Activity activity);
}
