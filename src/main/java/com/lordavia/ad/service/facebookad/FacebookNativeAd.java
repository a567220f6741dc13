/*
 * Loads Audience Network native ads for AdItem slots and turns each into an Android view. Every
 * slot passed to registerAd or loadView is kept in pendingAds. For each slot, loadNativeAd starts
 * a NativeAd for TYPE_FACEBOOK_ALL or a NativeBannerAd for the other types. Its listener calls
 * createAdView, which either inflates the item's own layout or renders an SDK template. A finished
 * view is handed to the item's callback or cached on the item for the next loadView. While
 * FacebookAdSwitch.enabled is true, a failure retries after 8000 ms and a delivered view starts an
 * immediate refill.
 */
package com.lordavia.ad.service.facebookad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.lordavia.core.ad.AdItem;
import com.lordavia.core.ad.AdLoader;
import com.lordavia.core.util.LogUtils;
import com.lordavia.drum.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one pending AdItem per slot and refills it in the background, so later loadView calls can
 * return a view at once.
 */
public class FacebookNativeAd implements AdLoader {

    /**
     * Wall-clock time in milliseconds of the last custom-layout render started by createAdView.
     */
    private long lastRenderTime = 0;
    /**
     * The ad object that createAdView reads. It is shared by every slot and reassigned by each
     * request and each onAdLoaded.
     */
    private NativeAdBase nativeAd;
    private Context context;
    /**
     * A main-thread handler, used to schedule a retry 8000 ms after a failed load.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Slots known to this loader. Lookups use AdItem.equals, so an equal item passed later finds
     * the stored instance and its cached view.
     */
    private List<AdItem> pendingAds = new ArrayList<>();

    /**
     * Only the context is kept. It builds the SDK ad objects and inflates custom layouts.
     */
    public FacebookNativeAd(Boolean isDebug, Context context) {
        this.context = context;
    }

    /**
     * Adds a slot once; an equal item passed again is ignored. The first load starts here only
     * while FacebookAdSwitch.enabled is true. Otherwise it starts on the first loadView for that
     * slot.
     */
    public void registerAd(AdItem adItem) {
        if (pendingAds.contains(adItem)) {
            return;
        }
        pendingAds.add(adItem);
        if(FacebookAdSwitch.enabled) {
            loadNativeAd(adItem);
        }
    }


    @Override
    public View loadView(final AdItem adItem, AdListener listener) {

        // Only the five Facebook types are accepted. Any other type throws before pendingAds or
        // the item is touched.
        if (adItem.getType() == AdItem.AdType.TYPE_FACEBOOK_ALL ||
                adItem.getType() == AdItem.AdType.TYPE_FACEBOOK_SMALL ||
                adItem.getType() == AdItem.AdType.TYPE_FACEBOOK_TEMPLATE_50 ||
                adItem.getType() == AdItem.AdType.TYPE_FACEBOOK_TEMPLATE_100 ||
                adItem.getType() == AdItem.AdType.TYPE_FACEBOOK_TEMPLATE_120) {

        } else {
            throw new RuntimeException("Admob NativeAdService not support adType:" + adItem.getType());
        }


        // Known slot: its cached view is taken, and while the switch is enabled a refill starts at
        // once. The refill does nothing if a request for the slot is already in flight.
        if (pendingAds.contains(adItem)) {
            AdItem item = pendingAds.get(pendingAds.indexOf(adItem));
            // The load time is read before the view is taken or a refill starts, so a returned
            // view keeps the time it was originally loaded.
            long loadTime = item.getLoadTime();
            View view = item.takeAdView();
            if(FacebookAdSwitch.enabled) {
                loadNativeAd(item);
            }
            if (null != view) {
                // With no listener, the cached view and its original load time are put on the
                // passed adItem, which may be a different but equal object, and null is returned.
                if (listener == null) {
                    adItem.setAdViewWithTime(view, loadTime);
                    return null;
                }
                return view;
            } else {
                // No view is cached, so the listener becomes the callback that onAdLoaded delivers
                // to. With the switch disabled, no refill ran above, so the load starts here.
                item.setCallback(listener);
                if(!FacebookAdSwitch.enabled) {
                    loadNativeAd(item);
                }
            }
        } else {
            // Unknown slot: it is remembered and loaded at once, whatever the switch says.
            adItem.setCallback(listener);
            pendingAds.add(adItem);
            loadNativeAd(adItem);
        }
        return null;
    }

    /**
     * isLoaded marks a request in flight. It is set before the SDK call, and every listener
     * outcome clears it, so a second call for the same item during a request returns at once.
     */
    private void loadNativeAd(final AdItem adItem) {
        if (adItem.isLoaded()) {
            return;
        }
        adItem.setLoaded(true);
        if (adItem.getType().equals(AdItem.AdType.TYPE_FACEBOOK_ALL)) {
            // nativeAd is one field shared by all items, so a newer request replaces it; onAdLoaded
            // points it back at the ad that loaded before createAdView reads it.
            nativeAd = new NativeAd(context, adItem.getPlacementId());
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                    LogUtils.error("onAdClicked onMediaDownloaded");
                }

                // A failure resets the slot: the waiting callback is told through onAdFailed, the
                // callback, the in-flight flag and the cached view are cleared, and a retry is
                // scheduled 8000 ms later while the switch is enabled.
                @Override
                public void onError(Ad ad, AdError adError) {
                    LogUtils.error("onError error:" + adError.getErrorCode() + " "
                            + adError.getErrorMessage());


                    if (adItem.getCallback() != null) {
                        adItem.getCallback().onAdFailed();
                    }
                    adItem.setCallback(null);
                    adItem.setLoaded(false);
                    adItem.setAdView(null);

                    if(FacebookAdSwitch.enabled) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadNativeAd(adItem);
                            }
                        }, 8000);
                    }

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    LogUtils.debug("onAdLoaded  adParameter:" + adItem);
                    nativeAd = (NativeAdBase) ad;
                    View adView = createAdView(adItem);
                    // createAdView returns null when the item has no layout or the layout lacks a
                    // required view. That case is handled like a load failure, including the
                    // delayed retry.
                    if (null == adView) {
                        if (adItem.getCallback() != null) {
                            adItem.getCallback().onAdFailed();
                        }
                        adItem.setCallback(null);
                        adItem.setLoaded(false);
                        adItem.setAdView(null);

                        if(FacebookAdSwitch.enabled) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadNativeAd(adItem);
                                }
                            }, 8000);
                        }
                        return;
                    }
                    // The view is stored on the item first so that takeAdView can hand it to the
                    // callback.
                    adItem.setAdView(adView);
                    long loadTime = adItem.getLoadTime();
                    if (adItem.getCallback() != null) {
                        // When the callback declines the view, it is kept as the item's cached
                        // view with its earlier load time for the next loadView.
                        if (!adItem.getCallback().onAdViewReady(adItem.takeAdView())) {
                            adItem.setAdViewWithTime(adView, loadTime);
                        }
                        // Once a callback has been served, the slot is freed and, while the switch
                        // is enabled, refilled at once, so a later loadView can find a cached
                        // view.
                        adItem.setCallback(null);
                        adItem.setLoaded(false);

                        if(FacebookAdSwitch.enabled) {
                            loadNativeAd(adItem);
                        }

                    } else {
                        // No callback is waiting: the view stays cached on the item, and no refill
                        // starts until loadView takes it.
                        adItem.setLoaded(false);
                    }

                }

                @Override
                public void onAdClicked(Ad ad) {
                    LogUtils.error("onAdClicked ");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    LogUtils.debug("onLoggingImpression ");
                }
            });
            nativeAd.loadAd();
        } else {
            // Every type other than TYPE_FACEBOOK_ALL uses a NativeBannerAd. Its listener follows
            // the same steps as the NativeAd listener above.
            nativeAd = new NativeBannerAd(context, adItem.getPlacementId());
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                    LogUtils.error("onAdClicked onMediaDownloaded");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    LogUtils.error("onError error:" + adError.getErrorCode() + " "
                            + adError.getErrorMessage());
                    if (adItem.getCallback() != null) {
                        adItem.getCallback().onAdFailed();
                    }
                    adItem.setCallback(null);
                    adItem.setLoaded(false);
                    adItem.setAdView(null);


                    if(FacebookAdSwitch.enabled) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadNativeAd(adItem);
                            }
                        }, 8000);
                    }

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    LogUtils.debug("onAdLoaded  adParameter:" + adItem);
                    nativeAd = (NativeAdBase) ad;
                    View adView = createAdView(adItem);
                    if (null == adView) {
                        if (adItem.getCallback() != null) {
                            adItem.getCallback().onAdFailed();
                        }
                        adItem.setCallback(null);
                        adItem.setLoaded(false);
                        adItem.setAdView(null);


                        if(FacebookAdSwitch.enabled) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadNativeAd(adItem);
                                }
                            }, 8000);
                        }


                        return;
                    }
                    adItem.setAdView(adView);
                    long loadTime = adItem.getLoadTime();
                    if (adItem.getCallback() != null) {
                        if (!adItem.getCallback().onAdViewReady(adItem.takeAdView())) {
                            adItem.setAdViewWithTime(adView, loadTime);
                        }
                        adItem.setCallback(null);
                        adItem.setLoaded(false);

                        if(FacebookAdSwitch.enabled) {
                            loadNativeAd(adItem);
                        }


                    } else {
                        adItem.setLoaded(false);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    LogUtils.error("onAdClicked ");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    LogUtils.debug("onLoggingImpression ");
                }
            });
            nativeAd.loadAd();
        }
    }

    // Template banner types are rendered by the SDK; everything else uses the custom layout
    private View createAdView(AdItem adItem) {
        // The custom layout is used unless the type is a template and nativeAd is a
        // NativeBannerAd. For example, TYPE_FACEBOOK_TEMPLATE_50 with a banner ad goes to the
        // template branch, while TYPE_FACEBOOK_SMALL always stays here.
        if (!(adItem.getType().equals(AdItem.AdType.TYPE_FACEBOOK_TEMPLATE_50)
                || adItem.getType().equals(AdItem.AdType.TYPE_FACEBOOK_TEMPLATE_100)
                || adItem.getType().equals(AdItem.AdType.TYPE_FACEBOOK_TEMPLATE_120))
                || !(nativeAd instanceof NativeBannerAd)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The container wraps the inflated layout and is the returned view. The ad-options
            // view and the media playback events are tied to it.
            final AdContainerView container = new AdContainerView(context);
            lastRenderTime = System.currentTimeMillis();

            // A layout of -1 means none was given. Returning null makes the listener treat the
            // load as failed.
            if (adItem.getLayoutRes()==-1) {
                LogUtils.warn("CustomAdView not set！");
                return null;
            }




            View view = inflater.inflate(adItem.getLayoutRes(), null, false);
            // Views are found by fixed ids. The body, social-context and sponsored texts are each
            // set only when both the view and the ad value exist.
            MediaView iconView
                    = (MediaView) view.findViewById(R.id.ad_icon);
            TextView adTitle = (TextView) view.findViewById(R.id.ad_title);
            TextView adBody = (TextView) view.findViewById(R.id.ad_body);
            MediaView adCoverMedia = (MediaView) view.findViewById(R.id.ad_media);


            TextView sponsoredLabel = (TextView) view.findViewById(R.id.ad_sponsored_label);
            TextView adSocialContext = (TextView) view.findViewById(R.id.ad_social_context);
            Button adCallToAction = (Button) view.findViewById(R.id.ad_action_btn);
            LinearLayout adChoicesContainer = (LinearLayout) view.findViewById(R.id.ad_choices_container);



            // The title, the call-to-action button and the ad-choices container are required.
            // Without any one of them, the view is rejected.
            if (adTitle == null || adCallToAction == null || adChoicesContainer == null) {
                LogUtils.warn("CustomAdView 必须包含控件 facebook_ad_title，facebook_ad_action_btn，facebook_ad_choices_container,facebook_ad_icon");
                return null;
            }

            container.addView(view);

            adTitle.setText(nativeAd.getAdvertiserName());

            if(nativeAd.getAdBodyText()!=null&&adBody!=null) {
                adBody.setText(nativeAd.getAdBodyText());
            }
            if(nativeAd.getAdSocialContext()!=null&&adSocialContext!=null){
                adSocialContext.setText(nativeAd.getAdSocialContext());
            }
            if(nativeAd.getSponsoredTranslation()!=null&&sponsoredLabel!=null) {
                sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
            }


            // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
            // call to action.
            adCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            adCallToAction.setText(nativeAd.getAdCallToAction());

            // Only the call-to-action button is registered as a click target.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(adCallToAction);

            // The ad-options view replaces anything already in its container and is placed first.
            AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, container);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);

            // A NativeAd registers both the media view and the icon view, while a NativeBannerAd
            // takes only the icon.
            if (nativeAd instanceof NativeAd) {
                NativeAd ad = (NativeAd) nativeAd;
                ad.registerViewForInteraction(
                        view,
                        adCoverMedia,
                        iconView,
                        clickableViews);
            } else if (nativeAd instanceof NativeBannerAd) {
                NativeBannerAd ad = (NativeBannerAd) nativeAd;
                ad.registerViewForInteraction(
                        view,
                        iconView,
                        clickableViews);
            }

            // Pause, play and complete events from the media view are forwarded to the container.
            // Volume and fullscreen events are ignored.
            if(null!=adCoverMedia) {
                adCoverMedia.setListener(new MediaViewListener() {
                    @Override
                    public void onVolumeChange(MediaView mediaView, float volume) {

                    }

                    @Override
                    public void onPause(MediaView mediaView) {
                        container.notifyPause();
                    }

                    @Override
                    public void onPlay(MediaView mediaView) {
                        container.notifyPlay();
                    }

                    @Override
                    public void onComplete(MediaView mediaView) {
                        container.notifyComplete();
                    }

                    @Override
                    public void onEnterFullscreen(MediaView mediaView) {

                    }

                    @Override
                    public void onExitFullscreen(MediaView mediaView) {

                    }

                    @Override
                    public void onFullscreenBackground(MediaView mediaView) {

                    }

                    @Override
                    public void onFullscreenForeground(MediaView mediaView) {

                    }
                });
            }
            return container;

        } else {
            // Template types render at the height in their type name.
            NativeBannerAdView.Type templateType = adItem.getType().equals(AdItem.AdType.TYPE_FACEBOOK_TEMPLATE_50)
                    ? NativeBannerAdView.Type.HEIGHT_50 : adItem.getType().equals(AdItem.AdType.TYPE_FACEBOOK_TEMPLATE_120)
                    ? NativeBannerAdView.Type.HEIGHT_120 : NativeBannerAdView.Type.HEIGHT_100;
            // The cast holds because this branch is reached only when nativeAd is a
            // NativeBannerAd.
            return NativeBannerAdView.render(context, (NativeBannerAd) nativeAd, templateType);
        }
    }



}
