package com.huawei.hms.analytics;

import android.content.Context;

/** Stand-in for HMS Analytics' entry point, which can't be had here. Any Context is accepted, null included. */
public class HiAnalytics {

    private static final HiAnalyticsInstance instance = new HiAnalyticsInstance();

    public static HiAnalyticsInstance getInstance(Context context) {
        return instance;
    }
}
