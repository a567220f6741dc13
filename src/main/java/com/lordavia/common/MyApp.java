/*
 * Application subclass holding process-wide state: the app context, a main-thread Handler, a
 * four-thread pool, and channel and ad checks. getAppContext, runOnMainThread and shouldShowAds
 * read static fields that onCreate sets, so they work only after onCreate has run. Each channel
 * check compares the fixed string "google_free" with a channel name, so only isFreeVersion is true
 * and the Pro checks are false. Ad display then depends only on the stored purchase flag.
 */
package com.lordavia.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.lordavia.common.adfactory.AdServiceFactory;
import com.lordavia.core.util.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApp extends Application {
    /**
     * Created at class load, independent of onCreate; the pool size is fixed at four and extra
     * tasks wait in its queue.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(4);
    private static Handler mainHandler;
    /**
     * Per-instance flag changed only by enableAds/disableAds; shouldShowAds does not read it.
     */
    private boolean adEnabled = true;
    private static Context appContext;
    public static int launchCount;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.setEnabled(false);
        // A Handler built without a Looper binds to the current thread; onCreate runs on the main
        // thread, so posted runnables run there.
        mainHandler = new Handler();
        // Set before the ad factory is initialized, so code reached from that init call can
        // already use getAppContext().
        appContext = this;
        AdServiceFactory.getInstance().init(this);
    }

    public static int adFrequency = 10;

    @SuppressWarnings("ConstantConditions")
    public static int buildFlavor = 1;

    public static boolean isDomesticChannel() {
        // "google_free" does not start with "version_oppo", so the result comes only from the
        // Xiaomi and Huawei checks.
        return isXiaomi() || isHuaweiDomestic() || "google_free".startsWith("version_oppo");
    }

    public static boolean isFreeVersion() {
        return "google_free".equals("google_free");
    }

    public static boolean isGooglePro() {
        return "google_free".equals("google_pro");
    }

    public static boolean isOppo() {
        return "google_free".equals("oppo");
    }

    public static boolean isHuaweiDomestic() {
        return "google_free".equals("huawei_domestic");
    }

    public static boolean isGdtOrVivo() {
        return "google_free".equals("gdtunion") || "google_free".equals("vivo");
    }

    public static boolean isXiaomi() {
        return "google_free".equals("xiaomi");
    }

    public static boolean is360Free() {
        return "google_free".equals("version_360_free");
    }

    public static boolean isThirdMarketPro() {
        return "google_free".equals("thirdMarketPro");
    }

    public static boolean isAdHub() {
        return "google_free".equals("adHub");
    }

    public static boolean isOtherChannel() {
        // With the fixed channel, isFreeVersion is true, so this returns false and SettingActivity
        // keeps its buy and more-apps rows.
        return !(isFreeVersion() || isGooglePro());
    }

    public void enableAds() {
        this.adEnabled = true;
    }

    public boolean isAdsEnabled() {
        return adEnabled;
    }

    public void disableAds() {
        this.adEnabled = false;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isProVersion() {
        return isGooglePro() || isThirdMarketPro();
    }

    /**
     * True when no ads are to be shown: a Pro build or a bought ad removal (see shouldShowAds).
     */
    public static boolean isNoAdVersion() {
        return !shouldShowAds();
    }

    /**
     * No channel asks for the banner's fixed ad_view_width/ad_view_height size.
     */
    public static boolean useFixedAdSize() {
        return false;
    }
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static void runOnMainThread(Runnable r) {
        // mainHandler stays null until onCreate runs, so posting earlier throws
        // NullPointerException.
        mainHandler.post(r);
    }
    /**
     * Pro版或已购买去广告时不显示广告
     */
    public static boolean shouldShowAds() {
        // This is the same "PRE_DEFAULT" file that SettingActivity opens. It is read on every
        // call, so a purchase flag written later takes effect on the next check.
        SharedPreferences adPrefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        // Example: on a free build with KEY_IS_BUY_REMOVE_AD unset, all three terms are true and
        // ads are shown; once the flag is true, the result is false.
        return !MyApp.isGooglePro() && !MyApp.isThirdMarketPro() && !adPrefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
    }
}
