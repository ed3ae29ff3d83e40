package com.huawei.hms.api;

import android.content.Context;

/**
 * Stand-in for HMS Core's availability check, which can't be had here: HMS Core is not on this
 * machine, so it answers 1 (service missing).
 */
public class HuaweiApiAvailability {

    private static final HuaweiApiAvailability instance = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return instance;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return 1;
    }
}
