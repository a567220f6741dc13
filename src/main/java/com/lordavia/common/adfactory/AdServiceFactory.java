/*
 * Builds the ad service objects that the manager singletons in the admanager package wrap, and
 * hands them out by provider. The single instance needs init called with the Application before
 * anything else. init creates the switch and native loader objects, then fills BannerAdManager's
 * static ad slots and registers each one with the Facebook native loader. The manager constructors
 * read from this factory once and keep what they get, so a manager built before init holds null.
 * Default and AdMob map to the same objects and Facebook to its own; every other provider is
 * logged and answered with null.
 */
package com.lordavia.common.adfactory;

import android.app.Application;

import com.lordavia.ad.service.AlwaysEnabledAdSwitch;
import com.lordavia.ad.service.facebookad.FacebookAdProvider;
import com.lordavia.ad.service.facebookad.FacebookAdSwitch;
import com.lordavia.ad.service.facebookad.FacebookInterstitialAd;
import com.lordavia.ad.service.facebookad.FacebookNativeAd;
import com.lordavia.common.admanager.BannerAdManager;
import com.lordavia.core.ad.AdFactory;
import com.lordavia.core.ad.AdLoader;
import com.lordavia.core.util.LogUtils;
import com.lordavia.core.ad.AdService;
import com.lordavia.core.ad.InterstitialService;
import com.lordavia.core.ad.PlayerAdService;
import com.lordavia.core.ad.SplashAdService;
import com.lordavia.core.ad.AdItem;
import com.lordavia.drum.R;

public class AdServiceFactory implements AdFactory {
    /**
     * Created lazily under the class lock by getInstance and never replaced afterwards.
     */
    private static AdFactory instance;

    /**
     * No method here assigns the player and interstitial fields, so getPlayerService and
     * getInterstitialService return null for every provider.
     */
    private PlayerAdService adMobPlayerService;
    private AdLoader adMobNativeService;
    private InterstitialService adMobInterstitialService;
    private AdService adMobAdService;

    private FacebookAdProvider facebookPlayerService;
    private FacebookInterstitialAd facebookInterstitialService;
    private FacebookAdSwitch facebookAdService;
    private FacebookNativeAd facebookNativeService;

    private Application application;

    private AdServiceFactory() {
    }

    public synchronized static AdFactory getInstance() {
        if (instance == null) {
            instance = new AdServiceFactory();
        }
        return instance;
    }

    @Override
    public void init(Application application) {
        this.application = application;
        adMobAdService=new AlwaysEnabledAdSwitch();
        // Default and AdMob loads go through this FacebookNativeAd instance, which is a separate
        // object from facebookNativeService below; initAdUnits registers the ad items only on the
        // latter.
        adMobNativeService = new FacebookNativeAd(false, this.application);
        facebookAdService = new FacebookAdSwitch(application, false);
        facebookNativeService = new FacebookNativeAd(false, this.application);
        // Has to run after facebookNativeService is created, because initAdUnits registers items
        // on it.
        initAdUnits();
    }

    @Override
    public AdService getAdService(Provider provider) {
        // Guard shared by the getters: any provider besides Default, AdMob and Facebook is logged
        // and gets null, so callers must null-check the result.
        if (provider != Provider.Default && provider != Provider.AdMob && provider != Provider.Facebook) {
            LogUtils.warn(provider+" unsupported in this AdServiceFactory");
            return null;
        }
        if (provider == Provider.Default || provider == Provider.AdMob) {
            return adMobAdService;
        }
        return facebookAdService;
    }

    @Override
    public InterstitialService getInterstitialService(Provider provider) {
        if (provider != Provider.Default && provider != Provider.AdMob && provider != Provider.Facebook) {
            LogUtils.warn(provider+" unsupported in this AdServiceFactory");
            return null;
        }
        if (provider == Provider.Default || provider == Provider.AdMob) {
            return adMobInterstitialService;
        }
        return facebookInterstitialService;
    }

    @Override
    public SplashAdService getSplashService(Provider provider) {
        // Logs and returns null for every provider, Default included, so SplashAdManager never
        // gets a service from here.
        LogUtils.warn(provider+" unsupported in this AdServiceFactory");
        return null;
    }

    @Override
    public PlayerAdService getPlayerService(Provider provider) {
        if (provider != Provider.Default && provider != Provider.AdMob && provider != Provider.Facebook) {
            LogUtils.warn(provider+" unsupported in this AdServiceFactory");
            return null;
        }
        if (provider == Provider.Default || provider == Provider.AdMob) {
            return adMobPlayerService;
        }
        return facebookPlayerService;
    }

    @Override
    public AdLoader getLoader(Provider provider) {
        if (provider != Provider.Default && provider != Provider.AdMob && provider != Provider.Facebook) {
            LogUtils.warn(provider+"unsupported in this AdServiceFactory");
            return null;
        }
        if (provider == Provider.Default || provider == Provider.AdMob) {
            return adMobNativeService;
        }
        return facebookNativeService;
    }

    private void initAdUnits() {
        // Each list slot is a small Facebook ad item with the small list layout. It is published
        // through BannerAdManager's static fields so screens can pass it to loadView, and it is
        // registered with the Facebook loader.
        BannerAdManager.listAdOne = new AdItem("YOUR_FACEBOOK_PLACEMENT_ID_1",AdItem.AdType.TYPE_FACEBOOK_SMALL);
        BannerAdManager.listAdOne.setLayoutRes( R.layout.list_ad_small_view);
        facebookNativeService.registerAd(BannerAdManager.listAdOne);

        BannerAdManager.listAdTwo = new AdItem("YOUR_FACEBOOK_PLACEMENT_ID_2",AdItem.AdType.TYPE_FACEBOOK_SMALL);
        BannerAdManager.listAdTwo.setLayoutRes( R.layout.list_ad_small_view);
        facebookNativeService.registerAd(BannerAdManager.listAdTwo);

        BannerAdManager.listAdThree = new AdItem("YOUR_FACEBOOK_PLACEMENT_ID_3",AdItem.AdType.TYPE_FACEBOOK_SMALL);
        BannerAdManager.listAdThree.setLayoutRes( R.layout.list_ad_small_view);
        facebookNativeService.registerAd(BannerAdManager.listAdThree);
        // The splash slot is different: it has type TYPE_FACEBOOK_ALL and the horizontal native
        // splash layout. BannerAdManager sends both Facebook types to the Facebook loader.
        BannerAdManager.splashAd = new AdItem("YOUR_FACEBOOK_PLACEMENT_ID_4", AdItem.AdType.TYPE_FACEBOOK_ALL);
        BannerAdManager.splashAd.setLayoutRes(R.layout.native_splash_facebook_ad_horizontal);
        facebookNativeService.registerAd(BannerAdManager.splashAd);
    }
}
