/*
 * Passes splash ad requests to the factory's Default splash service and reports failure to the
 * listener when there is none.
 */
package com.lordavia.common.admanager;

import android.view.ViewGroup;

import com.lordavia.common.adfactory.AdServiceFactory;
import com.lordavia.core.ad.AdFactory;
import com.lordavia.core.ad.SplashAdService;

public class SplashAdManager implements SplashAdService {
    private static SplashAdManager instance;
    private SplashAdService adService;

    private SplashAdManager() {
        // The factory's getSplashService returns null for every provider, so show always goes down
        // the onFailed path.
        adService = AdServiceFactory.getInstance().getSplashService(AdFactory.Provider.Default);
    }

    public static synchronized final SplashAdManager getInstance() {
        if (instance == null) {
            instance = new SplashAdManager();
        }
        return instance;
    }

    @Override
    public void show(ViewGroup nativeSplashAdLayout, final Listener listener) {
        if (adService == null) {
            // A null listener is allowed; the request then ends silently.
            if (null != listener) {
                listener.onFailed("no splash ad service");
            }
            return;
        }
        adService.show(nativeSplashAdLayout, listener);
    }
}
