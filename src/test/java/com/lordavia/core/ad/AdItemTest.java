/*
 * The first test stores a view on an AdItem with a backdated timestamp and checks that takeAdView
 * returns it only within that type's lifetime, and only once. The second test checks what makes
 * two AdItems equal: placement id, type and layout resource all count, and the AdMob and GDTUnion
 * types throw when built without a size. It then registers one slot with a FacebookNativeAd loader
 * and asks for it with different items, to show that only an equal item gets the slot's cached
 * view.
 */
package com.lordavia.core.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;

import com.lordavia.ad.service.facebookad.FacebookNativeAd;
import com.lordavia.core.ad.AdItem.AdType;
import com.lordavia.drum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the native loader's view cache rests on: how long a cached view lasts, that it is
 * handed out once, and which slots count as the same.
 */
@RunWith(RobolectricTestRunner.class)
public class AdItemTest {
    /**
     * One minute in milliseconds; each case's age is multiplied by this.
     */
    private static final long MIN = 60_000L;

    /**
     * The layout has to be set because it takes part in equality, as equalSlotsShareTheCachedView
     * shows.
     */
    private AdItem item(String id, AdType type, int layout) {
        AdItem item = new AdItem(id, type);
        item.setLayoutRes(layout);
        return item;
    }

    @Test
    public void cachedViewExpiresByTypeAndIsHandedOutOnce() {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        long now = System.currentTimeMillis();
        // Facebook full and small ads last 30 minutes, the others 59.
        Object[][] cases = {
                {AdType.TYPE_FACEBOOK_SMALL, 29, true}, {AdType.TYPE_FACEBOOK_SMALL, 31, false},
                {AdType.TYPE_FACEBOOK_ALL, 29, true}, {AdType.TYPE_FACEBOOK_ALL, 31, false},
                {AdType.TYPE_FACEBOOK_TEMPLATE_100, 58, true}, {AdType.TYPE_FACEBOOK_TEMPLATE_100, 60, false},
        };
        // Example: for TYPE_FACEBOOK_SMALL at 29, the view is stamped now - 29 * 60000, which is
        // inside 30 minutes, so it comes back. At 31 it is past the limit, so the result is null.
        // The template cases at 58 and 60 put its limit between those two ages.
        for (Object[] c : cases) {
            AdItem item = new AdItem("p", (AdType) c[0]);
            item.setAdViewWithTime(view, now - (Integer) c[1] * MIN);
            assertEquals(c[0] + " " + c[1] + "min", c[2], item.takeAdView() == view);
            // The second call gives null whether or not the first call returned the view.
            assertNull(item.takeAdView());
        }
        // A new item starts with no view. After setAdView without a time, the view counts as fresh
        // and is handed out once.
        AdItem fresh = new AdItem("p", AdType.TYPE_FACEBOOK_SMALL);
        assertNull(fresh.takeAdView());
        fresh.setAdView(view);
        assertSame(view, fresh.takeAdView());
        assertNull(fresh.takeAdView());
    }

    @Test
    public void equalSlotsShareTheCachedView() {
        AdItem slot = item("p1", AdType.TYPE_FACEBOOK_SMALL, R.layout.list_ad_small_view);
        assertEquals(slot, item("p1", AdType.TYPE_FACEBOOK_SMALL, R.layout.list_ad_small_view));
        assertNotEquals(slot, item("p2", AdType.TYPE_FACEBOOK_SMALL, R.layout.list_ad_small_view));
        assertNotEquals(slot, item("p1", AdType.TYPE_FACEBOOK_ALL, R.layout.list_ad_small_view));
        assertNotEquals(slot, item("p1", AdType.TYPE_FACEBOOK_SMALL, R.layout.native_splash_facebook_ad_horizontal));
        assertFalse(slot.equals("p1"));
        for (AdType sized : new AdType[]{AdType.TYPE_ADMOB, AdType.TYPE_GDTUnion}) {
            // The two-argument constructor throws a RuntimeException for these types. If it did
            // not, fail would report the type.
            try {
                new AdItem("p1", sized);
                fail(sized + " needs a size");
            } catch (RuntimeException expected) {
            }
        }

        // The loader finds a registered slot's cached view for any equal item asked for.
        FacebookNativeAd loader = new FacebookNativeAd(false, RuntimeEnvironment.getApplication());
        // The slot holds a cached view once it is registered. An item with the same id and type
        // but a different layout is not equal, so it gets null. An item equal in all three fields
        // gets the very view that was stored.
        loader.registerAd(slot);
        View cached = new View(RuntimeEnvironment.getApplication());
        slot.setAdView(cached);
        assertNull(loader.loadView(item("p1", AdType.TYPE_FACEBOOK_SMALL,
                R.layout.native_splash_facebook_ad_horizontal), null));
        assertSame(cached, loader.loadView(item("p1", AdType.TYPE_FACEBOOK_SMALL, R.layout.list_ad_small_view),
                new AdLoader.AdListener() {
                    public void onAdFailed() {
                    }

                    public boolean onAdViewReady(View adView) {
                        return true;
                    }
                }));
    }
}
