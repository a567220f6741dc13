package com.lordavia.ad.service.facebookad;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds one rendered native ad. Its media view reports pause, play and complete here; nothing in
 * the app follows the video state, so these calls change nothing.
 */
public class AdContainerView extends FrameLayout {

    /**
     * Made in code only: with no constructor taking an AttributeSet, it cannot be inflated from
     * XML.
     */
    public AdContainerView(Context context) {
        super(context);
    }

    public void notifyPause() {
    }

    public void notifyPlay() {
    }

    public void notifyComplete() {
    }
}
