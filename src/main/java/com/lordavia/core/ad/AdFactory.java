package com.lordavia.core.ad;

import android.app.Application;

/**
 * Hands out the ad services of each provider; init must run before the first getter.
 */
public interface AdFactory {
    /**
     * The provider picks which network's service each getter returns. Default is a value of its
     * own, not null.
     */
    enum Provider {
        Default,
        AdMob,
        Facebook
    }

    void init(Application application);

    AdService getAdService(Provider provider);

    InterstitialService getInterstitialService(Provider provider);

    SplashAdService getSplashService(Provider provider);

    PlayerAdService getPlayerService(Provider provider);

    AdLoader getLoader(Provider provider);
}
