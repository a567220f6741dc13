/*
 * A Player that stores the listener and placement id it was built with, and passes the context to
 * the base class.
 */
package com.lordavia.ad.service.facebookad;

import android.content.Context;

import com.lordavia.core.ad.AdProvider;
import com.lordavia.core.ad.Player;

public class FacebookAdLoader extends Player {

    private AdProvider.Listener listener;
    private String placementId;

    public FacebookAdLoader(Context context, AdProvider.Listener listener, String placementId) {
        super(context);
        this.listener=listener;
        this.placementId=placementId;
    }


}
