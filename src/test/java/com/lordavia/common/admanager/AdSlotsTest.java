package com.lordavia.common.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.lordavia.ad.service.facebookad.FacebookInterstitialAd;
import com.lordavia.ad.service.facebookad.FacebookNativeAd;
import com.lordavia.common.act.SettingActivity;
import com.lordavia.common.widget.AdProgressDialog;
import com.lordavia.core.ad.AdItem;
import com.lordavia.core.ad.AdLoader;
import com.lordavia.core.ad.ListenerAdService;
import com.lordavia.core.ad.SwitchAdService;
import com.lordavia.drum.AudioListActivity;
import com.lordavia.drum.MainActivity;
import com.lordavia.drum.PlayerListActivity;
import com.lordavia.drum.R;
import com.lordavia.drum.adapter.FileAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ad slots of the app's screens go through BannerAdManager and FacebookNativeAd to the
 * network stand-in, whose "no ad" answer comes back as a posted message.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSlotsTest {
    /**
     * The app's preference file. It is cleared before and after each test so the ad-free and
     * rating flags never carry over between tests.
     */
    private SharedPreferences prefs;

    /** Counts what the ad layer tells a caller. */
    private static class Recorder implements AdLoader.AdListener {
        /**
         * Each counter counts how often the ad layer called back. A "no ad" answer should raise
         * failed by exactly one per request.
         */
        int failed, ready;

        public void onAdFailed() {
            failed++;
        }

        public boolean onAdViewReady(View adView) {
            ready++;
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // BannerAdManager keeps the loaders of the first app start in this JVM; let it take this
        // run's (MyApp.onCreate has just made new ones and new slots).
        Field f = BannerAdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        // commit() writes at once, unlike apply(), so the ad layer reads the cleared file on its
        // very next call.
        prefs.edit().clear().commit();
    }

    @After
    public void tearDown() {
        // Delivers answers still queued, so none of them reaches a slot's listener during the next
        // test.
        ShadowLooper.idleMainLooper();
        prefs.edit().clear().commit();
    }

    @Test
    public void slotRequestFailsToCallerListenerAndCanBeAskedAgain() {
        AdItem template = new AdItem("t5-template", AdItem.AdType.TYPE_FACEBOOK_TEMPLATE_100);
        // Small slots (NativeBannerAd), the full-size one (NativeAd), a template via the Default loader.
        AdItem[] slots = {BannerAdManager.listAdOne, BannerAdManager.listAdTwo,
                BannerAdManager.listAdThree, BannerAdManager.splashAd, template};
        for (AdItem slot : slots) {
            Recorder r = new Recorder();
            for (int round = 1; round <= 2; round++) {
                // The view comes back null at once. The failure is only posted, not delivered
                // during this call.
                assertNull(BannerAdManager.getInstance().loadView(slot, r));
                // Before the looper runs, the count still shows only the earlier rounds: 0 in
                // round 1, 1 in round 2.
                assertEquals(slot.getPlacementId(), round - 1, r.failed);
                ShadowLooper.idleMainLooper();
                // Running the looper delivers exactly one failure. Round 2 proves a slot that
                // failed can be asked again.
                assertEquals(slot.getPlacementId(), round, r.failed);
            }
            // No view is ever offered, for any slot.
            assertEquals(0, r.ready);
        }
    }

    @Test
    public void screensAskTheirSlotAndKeepTheAdAreaHidden() {
        Class<?>[] screens = {SettingActivity.class, AudioListActivity.class, PlayerListActivity.class};
        for (Class<?> screen : screens) {
            ActivityController<? extends Activity> c =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class)).create();
            // The screen's listener waits on its slot until the stand-in's answer is run.
            assertNotNull(screen.getSimpleName(), BannerAdManager.listAdOne.getCallback());
            Activity a = c.start().resume().visible().get();
            ShadowLooper.idleMainLooper();
            // Once the answer has run, the slot no longer holds the screen's listener.
            assertNull(BannerAdManager.listAdOne.getCallback());
            // The settings screen puts its ads in lvAds. The list screens use the ad area.
            ViewGroup area = (ViewGroup) a.findViewById(screen == SettingActivity.class ? R.id.lvAds : R.id.ad);
            assertEquals(View.GONE, area.getVisibility());
            assertEquals(0, area.getChildCount());
            if (screen == SettingActivity.class) {
                assertEquals(View.GONE, a.findViewById(R.id.lvadsline).getVisibility());
                assertEquals(View.VISIBLE, a.findViewById(R.id.tv_advice_problem).getVisibility());
            }
        }
    }

    @Test
    public void mainBannerExitDialogAndSaveDialogShowNoAd() {
        // Stored before the activity is built, so the exit dialog opened below reads it.
        prefs.edit().putBoolean("KEY_IS_COMMENTED", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The banner's service is never assigned (AdServiceFactory): no player, area hidden.
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.lvAds);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Commits the dialog's transaction now, so the dialog has already asked its slot before
        // the next check.
        main.getFragmentManager().executePendingTransactions();
        // The exit dialog waits on listAdTwo.
        assertNotNull(BannerAdManager.listAdTwo.getCallback());
        ShadowLooper.idleMainLooper();
        assertNull(BannerAdManager.listAdTwo.getCallback());
        View exit = ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("BottomExitDialogFragment")).getView();
        assertEquals(View.GONE, exit.findViewById(R.id.lvAds).getVisibility());
        assertEquals("Exit", ((TextView) exit.findViewById(R.id.btn_cancel)).getText().toString());

        // Its slot listAdFour is never set, so the save dialog asks nothing and shows the message.
        AdProgressDialog saving = new AdProgressDialog(main);
        saving.setMessage("Saving");
        saving.show();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, saving.findViewById(R.id.message).getVisibility());
        assertEquals(View.GONE, saving.findViewById(R.id.lvAds).getVisibility());
        assertEquals(View.GONE, saving.findViewById(R.id.lvFacebookAds).getVisibility());
    }

    @Test
    public void adFreeFlagAndUnexpiredNoAdPeriodStopRequests() {
        long now = System.currentTimeMillis();
        // An ad-free flag, or an expiry one hour (3,600,000 ms) ahead, means no request and not
        // even a failure callback. An expiry 1 s in the past lets the request go out, so its
        // failure arrives.
        Object[][] cases = {
                {"KEY_IS_BUY_REMOVE_AD", true, 0},
                {"KEY_NO_AD_EXPIRE", now + 3600_000L, 0},
                {"KEY_NO_AD_EXPIRE", now - 1000L, 1},
        };
        for (Object[] c : cases) {
            // Clears each case's key, so only one flag is set at a time.
            SharedPreferences.Editor e = prefs.edit().clear();
            if (c[1] instanceof Boolean) {
                e.putBoolean((String) c[0], (Boolean) c[1]);
            } else {
                // The expiry values are long expressions, so they box to Long and this cast holds.
                // An int literal in the table would throw here.
                e.putLong((String) c[0], (Long) c[1]);
            }
            e.commit();
            Recorder r = new Recorder();
            assertNull(BannerAdManager.getInstance().loadView(BannerAdManager.listAdTwo, r));
            ShadowLooper.idleMainLooper();
            assertEquals(c[0] + "=" + c[1], c[2], r.failed);
        }

        // The lists read shouldShowAds: ad-free shows all rows at once, no batches around ad rows.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            files.add(new File("take" + i + ".wav"));
        }
        for (boolean adFree : new boolean[]{false, true}) {
            prefs.edit().clear().putBoolean("KEY_IS_BUY_REMOVE_AD", adFree).commit();
            FileAdapter adapter = new FileAdapter(a);
            adapter.setData(files);
            ShadowLooper.idleMainLooper();
            // With ads, 8 of the 9 files show first and the rest come in later batches. Ad-free
            // shows all 9 at once.
            assertEquals(adFree ? 9 : 8, adapter.getItemCount());
        }
    }

    /** Reads a private field of the app's ad classes, or of the stand-in's ads they hold. */
    private static Object field(Class<?> owner, Object o, String name) throws Exception {
        // getDeclaredField looks only in the given class. The SDK listener is therefore read with
        // its declaring class, NativeAdBase, as owner.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void nativeLoadTellsTheRegisteredSlotAndRendersItsOwnAd() throws Exception {
        FacebookNativeAd loader = new FacebookNativeAd(false, RuntimeEnvironment.getApplication());
        // Asked with an equal item, the registered slot loads and its waiting listener hears the end.
        loader.registerAd(new AdItem("p", AdItem.AdType.TYPE_FACEBOOK_SMALL));
        Recorder r = new Recorder();
        // An equal item rather than the registered instance. No view is cached yet, so null comes
        // back.
        assertNull(loader.loadView(new AdItem("p", AdItem.AdType.TYPE_FACEBOOK_SMALL), r));
        ShadowLooper.idleMainLooper();
        assertEquals(1, r.failed);

        // A template slot's banner ad loads after a full-size slot's request began: the SDK renders
        // the template from it (nothing, with the stand-in), the custom layout is not used.
        AdItem template = new AdItem("t", AdItem.AdType.TYPE_FACEBOOK_TEMPLATE_100);
        template.setLayoutRes(R.layout.list_ad_small_view);
        Recorder t = new Recorder();
        loader.loadView(template, t);
        // Kept before the next request, which may replace this field.
        Object ad = field(FacebookNativeAd.class, loader, "nativeAd");
        loader.loadView(new AdItem("s", AdItem.AdType.TYPE_FACEBOOK_ALL), new Recorder());
        ((NativeAdListener) field(NativeAdBase.class, ad, "listener")).onAdLoaded((Ad) ad);
        assertEquals(0, t.ready);
        // The template slot gets no view, only one failure.
        assertEquals(1, t.failed);
    }

    @Test
    public void interstitialTellsEachLoadEndAndShowsOnceLoaded() throws Exception {
        FacebookInterstitialAd ad = new FacebookInterstitialAd(RuntimeEnvironment.getApplication(), "i");
        List<Boolean> states = new ArrayList<>();
        ad.addListener(states::add);
        // The stand-in fails each request; a later load() asks again.
        for (int i = 0; i < 2; i++) {
            ad.load();
            ShadowLooper.idleMainLooper();
        }
        // Each failed request is reported once, as false.
        assertEquals(Arrays.asList(false, false), states);
        // A request that loads is told to the listeners, and the waiting show then uses the ad up.
        ad.load();
        // The SDK interstitial behind this request. Its own listener is told of the load.
        Object fb = field(FacebookInterstitialAd.class, ad, "interstitialAd");
        ((InterstitialAdListener) field(InterstitialAd.class, fb, "listener")).onAdLoaded((Ad) fb);
        // true for the load, then false once the waiting show has used the ad up.
        assertEquals(Arrays.asList(false, false, true, false), states);
    }

    @Test
    public void showWithListenerShowsTheInterstitial() throws Exception {
        // The constructor is private. Reflection gives a new manager for each service type.
        Constructor<PageSwitchAdManager> make = PageSwitchAdManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        Field service = PageSwitchAdManager.class.getDeclaredField("adService");
        service.setAccessible(true);
        List<String> calls = new ArrayList<>();
        for (Class<?> type : new Class<?>[]{SwitchAdService.class, ListenerAdService.class}) {
            PageSwitchAdManager manager = make.newInstance();
            // Records each method called. It answers null, which holds only while those methods
            // return void or an object.
            service.set(manager, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (proxy, method, args) -> {
                        calls.add(method.getName());
                        return null;
                    }));
            manager.showWithListener(null, null);
        }
        // A plain SwitchAdService gets show(). A ListenerAdService gets showWithListener().
        assertEquals(Arrays.asList("show", "showWithListener"), calls);
    }

    @Test
    public void listAdapterTellsTheRecyclerViewOfEachChange() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        a.setContentView(list);
        FileAdapter adapter = new FileAdapter(a);
        list.setAdapter(adapter);
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            files.add(new File("take" + i + ".wav"));
        }
        adapter.setData(files);
        // The list is measured and laid out by hand so its rows get bound.
        layout(list);
        // Binding the last of the 8 rows shown loads the 9th; a layout runs before any message.
        list.scrollBy(0, 2000);
        layout(list);
        // Runs the posted load of the remaining row. The layout after it binds the new row.
        ShadowLooper.idleMainLooper();
        layout(list);
        assertEquals(9, adapter.getItemCount());
        // A shorter list, scrolled before any posted message runs.
        adapter.setData(files.subList(0, 2));
        list.scrollBy(0, 300);
        // An ad that arrives for an empty list becomes its only row.
        adapter.setData(new ArrayList<File>());
        // The listener waiting on listAdOne accepts the view it is offered.
        assertTrue(BannerAdManager.listAdOne.getCallback().onAdViewReady(new View(a)));
        layout(list);
        // The ad is the only row of the empty list.
        assertEquals(1, list.getChildCount());
    }

    private static void layout(View v) {
        // 300 px tall: only a few rows fit, so scrolling by 2000 reaches the last row shown.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 300);
    }
}
