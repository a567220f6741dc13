/*
 * A dialog that shows a progress message together with a banner ad. The constructor picks the ad
 * container from the ad type of BannerAdManager.listAdFour. Each show() clears that container and
 * asks BannerAdManager to load the ad, which is placed either at once or later through the
 * listener callback. setAdsEnabled(false) takes effect only if called before show().
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.common.admanager.BannerAdManager;
import com.lordavia.core.ad.AdItem;
import com.lordavia.core.ad.AdLoader;
import com.lordavia.drum.R;

/**
 * 带广告的Progress对话框
 */

public class AdProgressDialog extends Dialog {
    private TextView messageView;

    private LinearLayout adContainer;
    private final View divider;
    private boolean adsEnabled = true;

    public AdProgressDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public AdProgressDialog(Context context, @StyleRes int style) {
        super(context, style);
        setContentView(R.layout.ad_progress_layout);
        messageView = (TextView) findViewById(R.id.message);
        // A TYPE_FACEBOOK_SMALL ad goes into its own container; any other type, or a null
        // listAdFour, uses the default container.
        if (BannerAdManager.listAdFour !=null&&BannerAdManager.listAdFour.getType() == AdItem.AdType.TYPE_FACEBOOK_SMALL) {
            adContainer = (LinearLayout) findViewById(R.id.lvFacebookAds);
        } else {
            adContainer = (LinearLayout) findViewById(R.id.lvAds);
        }
        divider = findViewById(R.id.line);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    @Override
    public void show() {
        super.show();
        if (!adsEnabled) return;
        // Clearing first keeps repeated show() calls from stacking ads. The divider stays hidden
        // until a TYPE_ADMOB ad is placed.
        adContainer.removeAllViews();

        divider.setVisibility(View.GONE);
        View ad = BannerAdManager.getInstance().loadView(BannerAdManager.listAdFour, new AdLoader.AdListener() {
            @Override
            public void onAdFailed() {

            }

            @Override
            public boolean onAdViewReady(View v) {
                // An ad that arrives after the dialog has closed is not added, and the callback
                // returns false; true is returned only after the view was placed.
                if (!isShowing()) return false;
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(v);
                if (BannerAdManager.listAdFour.getType() == AdItem.AdType.TYPE_ADMOB) {
                    divider.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        // A non-null view is an ad that is ready now and is added at once. Otherwise onAdViewReady
        // adds it later. In both paths the divider appears only for AdMob.
        if (ad != null) {
            adContainer.setVisibility(View.VISIBLE);
            if (BannerAdManager.listAdFour.getType() == AdItem.AdType.TYPE_ADMOB) {
                divider.setVisibility(View.VISIBLE);
            }
            adContainer.addView(ad);
        }
    }
}
