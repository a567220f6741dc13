package com.lordavia.core.ad;

import android.view.View;

/**
 * Loads the view of an ad slot: a view that is ready now is returned, otherwise null is returned
 * and the listener is told later.
 */
public interface AdLoader {

    /**
     * Callers add a non-null result themselves. The listener only covers a view that arrives
     * later.
     */
    View loadView(AdItem adItem, AdListener listener);

    interface AdListener {
        void onAdFailed();

        /**
         * Returns false when the view was not used, so the loader can keep it for a later call.
         */
        boolean onAdViewReady(View adView);
    }
}
