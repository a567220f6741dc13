package com.lordavia.common.act;

import android.content.Context;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.common.admanager.BannerAdManager;
import com.lordavia.core.ad.AdLoader;
import com.lordavia.drum.R;

/**
 * Base of every screen: hands permission results to a registered callback, marks when the screen
 * is destroyed, and holds the small helpers its screens share.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * True once onDestroy has run, so late callbacks (an ad that arrives later) can skip the views.
     */
    protected boolean destroyed = false;
    /**
     * Only one callback is held at a time, and nothing here clears it, so it stays registered
     * until another one replaces it.
     */
    private PermissionCallback permissionCallback;

    /**
     * Gets the results of permission requests made while it is registered, such as those of a
     * dialog shown on this screen.
     */
    public interface PermissionCallback {
        boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * The last callback set wins; results go to it until another is set.
     */
    public void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to super whether or not a callback is set, and the callback's boolean return
        // is ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionCallback != null) {
            permissionCallback.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Screens set their own layout with setContentView, so the base has none and returns 0.
     */
    protected int getLayoutResId() {
        return 0;
    }

    /**
     * Sets up the views the list screens share: the ad slot.
     */
    protected void initCommonViews() {
        initAd();
    }

    /**
     * Puts a banner of the app's ad layer into the layout's ad slot (id "ad"), when the layout has
     * one. The ad layer applies the ad-free checks; a view that arrives after onDestroy is refused.
     */
    protected void initAd() {
        final View slot = findViewById(R.id.ad);
        // A layout with no ad slot, or a slot that is not a ViewGroup, gets no ad, and no listener
        // is ever registered.
        if (!(slot instanceof ViewGroup)) {
            return;
        }
        final ViewGroup adSlot = (ViewGroup) slot;
        View adView = BannerAdManager.getInstance().loadView(BannerAdManager.listAdOne, new AdLoader.AdListener() {
            @Override
            public void onAdFailed() {
            }

            @Override
            public boolean onAdViewReady(View adView) {
                // Returning false hands the view back to the loader under AdLoader's contract
                // instead of attaching it to a finished screen.
                if (!destroyed) {
                    adSlot.addView(adView);
                    adSlot.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });
        // A view that is ready at once is added here. Per AdLoader, the listener only covers the
        // case where null came back.
        if (adView != null) {
            adSlot.addView(adView);
            adSlot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Vibrates for the given milliseconds; a device without a vibrator does nothing.
     */
    protected void vibrate(long milliseconds) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }
}
