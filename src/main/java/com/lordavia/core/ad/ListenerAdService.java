package com.lordavia.core.ad;

/**
 * An interstitial service that reports through a listener instead of an activity.
 */
public interface ListenerAdService extends InterstitialService {
    void showNow();

    void show();

    /**
     * Takes a listener but no activity, unlike SwitchAdService's load.
     */
    void load(Listener listener);

    void showWithListener(Listener listener);
}
