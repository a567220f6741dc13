package com.lordavia.core.ad;

import com.lordavia.core.ad.listener.StateListener;

/**
 * One network's interstitial: load, show, and listeners told whether an ad is loaded.
 */
public interface InterstitialAdapter extends InterstitialService {
    void show();

    /**
     * StateListener's loaded flag tells listeners when show has an ad to display.
     */
    void load();

    void addListener(StateListener listener);

    void removeListener(StateListener listener);
}
