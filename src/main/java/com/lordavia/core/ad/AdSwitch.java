package com.lordavia.core.ad;

/**
 * An ad service that only tells whether its ads are on; it has no exit ad to show.
 */
public interface AdSwitch extends AdService {
    boolean isEnabled();

    @Override
    default boolean showExitAd() {
        // This is a default method, so a switch only has to implement isEnabled.
        return false;
    }
}
