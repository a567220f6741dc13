package com.lordavia.core.ad;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An ad view that its screen adds to a layout and drives through the screen's lifecycle. This
 * base shows nothing: a network's player overrides the calls it needs.
 */
public abstract class Player extends FrameLayout {

    public Player(Context context) {
        super(context);
    }

    public void loadAd() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        removeAllViews();
    }

    /**
     * release goes through destroy, so a subclass that overrides destroy changes release too. Both
     * clear the child views.
     */
    public void release() {
        destroy();
    }
}
