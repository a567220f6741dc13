package com.lordavia.common.admanager;

import com.lordavia.common.adfactory.AdServiceFactory;
import com.lordavia.core.ad.AdFactory;
import com.lordavia.core.ad.AdService;

/**
 * Null-tolerant facade over the Default provider's AdService. The service is resolved once, on
 * first getInstance.
 */
public class AdServiceWrapper implements AdService {
    private static AdServiceWrapper instance;
    private AdService adService;

    private AdServiceWrapper() {
        adService= AdServiceFactory.getInstance().getAdService(AdFactory.Provider.Default);
    }

    public static synchronized final AdServiceWrapper getInstance() {
        if (instance == null) {
            instance = new AdServiceWrapper();
        }
        return instance;
    }

    /**
     * Always returns false, even when an exit ad is shown. Callers that branch on the result
     * therefore always take the false path.
     */
    @Override
    public boolean  showExitAd() {
        if (adService!=null){
            adService.showExitAd();
        }
        return false;
    }
}
