/*
 * Controls the interstitial ad shown between pages and wraps the factory's Default interstitial
 * service. That service is either used as a SwitchAdService, driven with the Activity, or cast to
 * ListenerAdService and driven by listener calls; any non-null service must be one of the two.
 * show and showAdIfAllowed first check the purchase flag and the timed no-ad window in the shared
 * preferences, but load, preload and showWithListener do not. showPageSwitchAd counts page
 * switches in preferences and shows an ad once the count reaches pageSwitchInterval.
 */
package com.lordavia.common.admanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.common.MyApp;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.adfactory.AdServiceFactory;
import com.lordavia.core.ad.AdFactory;
import com.lordavia.core.ad.InterstitialService;
import com.lordavia.core.ad.ListenerAdService;
import com.lordavia.core.ad.SwitchAdService;

public class PageSwitchAdManager implements InterstitialService {
    /**
     * A negative value turns page-switch ads off; 0 or 1 shows one on every switch.
     */
    public static int pageSwitchInterval = 12;

    private static PageSwitchAdManager instance;
    private InterstitialService adService;
    /**
     * Opened once from the application context and shared by every method.
     */
    private SharedPreferences prefs;

    private PageSwitchAdManager() {
        prefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        adService = AdServiceFactory.getInstance().getInterstitialService(AdFactory.Provider.Default);
    }

    public static synchronized final PageSwitchAdManager getInstance() {
        if (instance == null) {
            instance = new PageSwitchAdManager();
        }
        return instance;
    }

    public void preload(Activity activity) {
        if (adService instanceof SwitchAdService) {
            ((SwitchAdService) adService).preload(activity);
        }
    }

    public void show(Activity activity) {
        boolean isBuyRemoveAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if (isBuyRemoveAd) {
            return;
        }
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if (noAdExpire != -1 && System.currentTimeMillis() < noAdExpire) {
            return;
        }
        if (adService != null) {
            if (adService instanceof SwitchAdService) {
                ((SwitchAdService) adService).show(activity);
            } else {
                ((ListenerAdService) adService).showNow();
            }
        }
    }

    public void showAdIfAllowed(Activity activity){
        boolean isBuyRemoveAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if (isBuyRemoveAd) {
            return;
        }
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if (noAdExpire != -1 && System.currentTimeMillis() < noAdExpire) {
            return;
        }
        if (adService != null) {
            if (adService instanceof SwitchAdService) {
                // showSafe needs the Activity, so a null one shows nothing; the listener path does
                // not use the Activity.
                if (activity!=null) {
                    ((SwitchAdService) adService).showSafe(activity);
                }
            } else {
                ((ListenerAdService) adService).show();
            }
        }
    }

    public void load(Activity activity, Listener listener) {
        if (adService != null) {
            if (adService instanceof SwitchAdService) {
                ((SwitchAdService) adService).load(activity,listener);
            } else {
                ((ListenerAdService) adService).load(listener);
            }
        }
    }

    /**
     * Shows the ad; a listener-driven service is handed the listener.
     */
    public void showWithListener(Activity activity, Listener listener) {
        if (adService != null) {
            if (adService instanceof SwitchAdService) {
                ((SwitchAdService) adService).show(activity);
            } else {
                ((ListenerAdService) adService).showWithListener(listener);
            }
        }
    }

    public void showPageSwitchAd(BaseActivity activity) {
        // Other channels get no page-switch ad and leave the counter unchanged.
        if (MyApp.isOtherChannel()) {
            return;
        }
        if (pageSwitchInterval < 0) {
            return;
        }
        // The stored counter starts at 1. With interval 12, calls that read 1 through 11 store 2
        // through 12. The next call reads 12, shows an ad and stores 1, so one ad appears per 12
        // calls.
        int showAdPageCount = prefs.getInt("KEY_SHOW_PAGE_SWITCH_AD", 1);
        SharedPreferences.Editor editor = prefs.edit();
        if (showAdPageCount >= pageSwitchInterval) {
            // The Default service's showExitAd returns false, so this currently always calls show.
            if (AdServiceWrapper.getInstance().showExitAd()){
                showAdIfAllowed(activity);
            }else {
                show(activity);
            }
            editor.putInt("KEY_SHOW_PAGE_SWITCH_AD", 1);
        } else {
            editor.putInt("KEY_SHOW_PAGE_SWITCH_AD", ++showAdPageCount);
        }
        // apply writes the counter in the background; both branches reach here.
        editor.apply();
    }

}
