/*
 * Ad service with one call, showExitAd, answered with a boolean.
 */
package com.lordavia.core.ad;

public interface AdService {
    boolean showExitAd();
}
