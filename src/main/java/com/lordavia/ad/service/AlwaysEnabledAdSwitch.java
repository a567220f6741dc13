/*
 * An AdSwitch whose answer is a static flag that starts as true.
 */
package com.lordavia.ad.service;

import com.lordavia.core.ad.AdSwitch;

public class AlwaysEnabledAdSwitch implements AdSwitch {
    static public boolean enabled = true;

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
