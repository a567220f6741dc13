/*
 * Shows a splash ad inside a given layout; failures arrive as text.
 */
package com.lordavia.core.ad;

import android.view.ViewGroup;

public interface SplashAdService {
    void show(ViewGroup nativeSplashAdLayout, Listener listener);

    interface Listener {
        void onFailed(String error);
    }
}
