/*
 * Loads native ad views for the app's ad slots after checking the same purchase and no-ad-window
 * preferences as the other managers. The static AdItem fields are the slots; the factory's init
 * fills splashAd and the first three list slots. Facebook-typed items go to the Facebook loader
 * and every other type goes to the Default loader.
 */
package com.lordavia.common.admanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.lordavia.common.MyApp;
import com.lordavia.common.adfactory.AdServiceFactory;
import com.lordavia.core.ad.AdFactory;
import com.lordavia.core.ad.AdLoader;
import com.lordavia.core.ad.AdItem;

public class BannerAdManager implements AdLoader {
    public  static AdItem splashAd ;
    public static AdItem listAdOne;
    public static AdItem listAdDefault;
    public static AdItem listAdTwo;
    public static AdItem listAdThree;
    public static AdItem listAdFour ;

    private static BannerAdManager instance;
    private AdLoader defaultNativeService;
    private AdLoader facebookNativeService;

    private BannerAdManager() {
        defaultNativeService= AdServiceFactory.getInstance().getLoader(AdFactory.Provider.Default);
        // Both loaders are captured once. For Default, the factory hands back a different loader
        // object from the one the slots are registered on.
        facebookNativeService= AdServiceFactory.getInstance().getLoader(AdFactory.Provider.Facebook);
    }

    public static final synchronized BannerAdManager getInstance() {
        if (instance == null) {
            instance = new BannerAdManager();
        }
        return instance;
    }

    @Override
    public View loadView(AdItem adItem, AdListener listener) {
        if (adItem == null) {
            return null;
        }
        Context appContext = MyApp.getAppContext();
        SharedPreferences prefs = appContext.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        boolean isBuyRemoveAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if (isBuyRemoveAd) {
            return null;
        }
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        // The identity check exempts listAdDefault from the timed no-ad window only; the purchase
        // flag above still blocks it.
        if (listAdDefault !=adItem&& noAdExpire != -1 && System.currentTimeMillis() < noAdExpire) {
            return  null;
        }
        if (adItem.getType() == AdItem.AdType.TYPE_FACEBOOK_ALL
                || adItem.getType() == AdItem.AdType.TYPE_FACEBOOK_SMALL) {
            if (facebookNativeService != null) {
                return facebookNativeService.loadView(adItem, listener);
            }
        } else {
            if (defaultNativeService!=null){
                return defaultNativeService.loadView(adItem,listener);
            }
        }
        // Also reached when the chosen loader is null.
        return null;
    }
}
