/*
 * Singleton that forwards showExitAd to the AdService the factory returns for the Default
 * provider, which init sets to an AlwaysEnabledAdSwitch.
 */
package com.lordavia.common.admanager;

import com.lordavia.common.adfactory.AdServiceFactory;
import com.lordavia.core.ad.AdFactory;
import com.lordavia.core.ad.AdService;

public class AdServiceWrapper implements AdService {
    private static AdServiceWrapper instance;
    private AdService adService;

    private AdServiceWrapper() {
        // Captured once at the first getInstance call, so the factory's init has to run before it.
        adService= AdServiceFactory.getInstance().getAdService(AdFactory.Provider.Default);
    }

    public static synchronized final AdServiceWrapper getInstance() {
        if (instance == null) {
            instance = new AdServiceWrapper();
        }
        return instance;
    }

    /**
     * Returns the service's result, or false when there is no service.
     */
    @Override
    public boolean  showExitAd() {
        if (adService!=null){
            return adService.showExitAd();
        }
        return false;
    }
}
