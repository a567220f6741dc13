/*
 * Holds one ad slot: its placement id, type and layout, plus an ad view cached together with the
 * time it was stored. setAdView or setAdViewWithTime fill the cache, and takeAdView hands the view
 * out once, or returns null when nothing is cached or it has grown too old. For the types the
 * constructor accepts, two items are equal when they share placement id, type and layout resource,
 * whatever views they cache.
 */
package com.lordavia.core.ad;

import android.support.annotation.LayoutRes;
import android.view.View;

public class AdItem {
    /**
     * Ad formats an item can carry; the constructor rejects TYPE_GDTUnion and TYPE_ADMOB.
     */
    public enum AdType {
        TYPE_XIAOMI_BIG_PIC,
        TYPE_XIAOMI_SMALL_PIC,
        TYPE_XIAOMI_GROUP_PIC,
        TYPE_FACEBOOK_ALL,
        TYPE_FACEBOOK_SMALL,
        TYPE_FACEBOOK_TEMPLATE_50,
        TYPE_FACEBOOK_TEMPLATE_100,
        TYPE_FACEBOOK_TEMPLATE_120,
        TYPE_ADMOB,
        TYPE_OPPO_SMALL,
        TYPE_OPPO_BIG,
        TYPE_GDTUnion,
        TYPE_BAIDU_SMAIL,
        TYPE_BAIDU_BIG,
        TYPE_ADHUB
    }
    private String placementId;
    private View adView;
    /**
     * -1 means no view is cached; takeAdView resets it to -1 after every call.
     */
    private long loadTime = -1;
    private AdLoader.AdListener callback;
    private boolean loaded = false;
    @LayoutRes
    private int layoutRes = -1;
    private AdType type = AdType.TYPE_ADMOB;
    private int width;
    private int height;

    /**
     * Throws RuntimeException for TYPE_GDTUnion or TYPE_ADMOB.
     */
    public AdItem(String placementId, AdType type) {
        if(type == AdType.TYPE_GDTUnion || type == AdType.TYPE_ADMOB){
            throw new RuntimeException(type+" unsupported in this construction method");
        }
        this.placementId = placementId;
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof AdItem) {
            AdItem otherAdItem = (AdItem) obj;
            if(type == AdType.TYPE_ADMOB){
                return placementId.equals(otherAdItem.placementId)
                        &&width==otherAdItem.width&&height==otherAdItem.height;
            }else if(type == AdType.TYPE_GDTUnion){
                return placementId.equals(otherAdItem.placementId)
                        &&width==otherAdItem.width&&height==otherAdItem.height;
            }
            // placementId must be non-null here, since equals is called on it directly.
            return placementId.equals(otherAdItem.placementId)
                    && type == otherAdItem.getType()
                    && layoutRes == otherAdItem.getLayoutRes();
        }else {
            return false;
        }
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Expiry is 59 minutes (3,540,000 ms), or 30 minutes (1,800,000 ms) for TYPE_FACEBOOK_ALL and
     * TYPE_FACEBOOK_SMALL. A view stored 40 minutes ago is returned for TYPE_XIAOMI_BIG_PIC but
     * not for TYPE_FACEBOOK_SMALL.
     */
    public View takeAdView() {
        View adView = this.adView;
        if (loadTime == -1) {
            adView = null;
        }
        //判断广告是否过期（离缓存时间多久）
        if ((System.currentTimeMillis() - loadTime) > (60 * 59 * 1000)) {
            adView = null;
        }
        if(type == AdType.TYPE_FACEBOOK_ALL || type == AdType.TYPE_FACEBOOK_SMALL){
            if ((System.currentTimeMillis() - loadTime) > (60 * 30 * 1000)) {
                adView = null;
            }
        }
        // Clearing the cache on every call means each view is handed out at most once, fresh or
        // not.
        loadTime = -1;
        this.adView = null;
        return adView;
    }

    public void setAdView(View adView) {
        this.adView = adView;
        loadTime = System.currentTimeMillis();
    }

    /**
     * Expiry is measured from the given time, so an old time makes the view expire at once and -1
     * makes takeAdView return null.
     */
    public void setAdViewWithTime(View adView, long loadTime) {
        this.adView = adView;
        this.loadTime = loadTime;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public AdLoader.AdListener getCallback() {
        return callback;
    }

    public void setCallback(AdLoader.AdListener callback) {
        this.callback = callback;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public AdType getType() {
        return type;
    }

    @LayoutRes
    public int getLayoutRes() {
        return layoutRes;
    }

    public void setLayoutRes(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
    }
}
