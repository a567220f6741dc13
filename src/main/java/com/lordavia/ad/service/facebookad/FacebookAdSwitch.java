/*
 * Creating this switch starts the Audience Network SDK. isEnabled reports a static flag that
 * starts as false and that the interstitial and native ad classes read.
 */
package com.lordavia.ad.service.facebookad;

import android.app.Application;

import com.facebook.ads.AudienceNetworkAds;
import com.lordavia.core.ad.AdSwitch;

public class FacebookAdSwitch implements AdSwitch {

    static public boolean enabled = false;

    public FacebookAdSwitch(Application context, Boolean isDebug) {
        AudienceNetworkAds.initialize(context);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
