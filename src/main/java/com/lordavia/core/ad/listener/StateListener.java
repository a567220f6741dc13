/*
 * Told whether an ad is loaded each time that state changes.
 */
package com.lordavia.core.ad.listener;

public interface StateListener {
    void onStateChanged(boolean loaded);
}
