/*
 * Wraps one Audience Network interstitial for a placement and tracks whether it is ready to show.
 * load() shows a ready ad at once. Otherwise it records showWhenLoaded and may start a request.
 * When the SDK listener reports success, dispatchLoadState tells every StateListener and then
 * shows the ad. Each showAd call ends by clearing adLoaded and notifying listeners with false,
 * whether or not an ad was shown. These flags are plain fields, written both by callers and by SDK
 * callbacks.
 */
package com.lordavia.ad.service.facebookad;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.lordavia.core.ad.InterstitialAdapter;
import com.lordavia.core.ad.listener.StateListener;
import com.lordavia.core.file.ResultCallback;

import java.util.Vector;

public class FacebookInterstitialAd implements InterstitialAdapter {

    private InterstitialAd interstitialAd;
    private boolean adLoaded;
    private boolean showWhenLoaded;
    private boolean loadRequested;
    private int loadStep;
    /**
     * Listeners are notified in the order they were added and receive the current adLoaded value.
     * Vector synchronizes each add and remove.
     */
    private Vector<StateListener> listeners = new Vector<>();

    public FacebookInterstitialAd(Context context, String placementId) {
        interstitialAd = new InterstitialAd(context, placementId);
        // The end of each request clears loadRequested, so a later load() can ask again.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                loadRequested = false;
                dispatchLoadState();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                loadRequested = false;
                adLoaded = true;
                dispatchLoadState();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
    }

    // Notifies listeners and shows the ad if a show was requested before it was ready
    private void dispatchLoadState() {
        for(StateListener listener:listeners){
            listener.onStateChanged(adLoaded);
        }

        // showWhenLoaded is cleared before showAd runs because showAd calls back into this method.
        // In that nested call adLoaded is false, so the ad is not shown twice.
        if (adLoaded && showWhenLoaded) {
            showWhenLoaded = false;
            showAd(null);
        }
    }

    @Override
    public void show() {
        showAd(null);
    }


    /**
     * The result is true only when the SDK holds a loaded ad and show() was called. With a null
     * callback the result is dropped.
     */
    public void showAd(final ResultCallback callback) {
        boolean result = false;
        if (interstitialAd != null) {
            if (interstitialAd.isAdLoaded()) {
                result = true;
                interstitialAd.show();
            }
        }

        if (callback != null) {
            callback.onResult(result);
        }

        // adLoaded is cleared even when nothing was shown, so the next load() goes down the
        // not-ready path.
        adLoaded = false;
        dispatchLoadState();
    }

    @Override
    public void load() {
        if (adLoaded) {
            showAd(null);
            return;
        }
        // Remembered so that dispatchLoadState shows the ad as soon as a later load succeeds.
        showWhenLoaded = true;

        // A request is issued here only while FacebookAdSwitch.enabled is false. Otherwise only
        // the pending show is recorded.
        if(!FacebookAdSwitch.enabled) {
            requestLoad();
        }
    }

    private void requestLoad() {
        // Guards against issuing a second load while one is already requested; the ad listener
        // resets it when the request ends.
        if (loadRequested) {
            return;
        }
        loadRequested = true;
        loadStep = 1;

        loadAd();
        
    }


    /**
     * If the SDK object already holds an ad, it is marked ready and listeners are notified
     * directly, without the show-when-loaded step in dispatchLoadState. Otherwise the result
     * arrives through the ad listener set in the constructor.
     */
    private void loadAd() {
        InterstitialAd ad = interstitialAd;
        if (ad.isAdLoaded()) {
            adLoaded = true;
            for(StateListener listener:listeners){
                listener.onStateChanged(adLoaded);
            }
        } else {
            ad.loadAd();
        }
    }

    @Override
    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

}
