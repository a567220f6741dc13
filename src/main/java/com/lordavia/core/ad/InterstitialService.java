package com.lordavia.core.ad;

/**
 * A full-screen ad shown between pages.
 */
public interface InterstitialService {
    /**
     * Empty type. ListenerAdService and SwitchAdService both pass this listener to load.
     */
    interface Listener {
    }
}
