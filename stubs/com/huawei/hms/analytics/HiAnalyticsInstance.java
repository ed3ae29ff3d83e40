package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for HMS Analytics, which can't be had here: it sends nothing anywhere and only writes each
 * event to the log while enabled.
 */
public class HiAnalyticsInstance {

    private static final String LOG_TAG = "HiAnalytics";
    private boolean enabled;

    public void setAnalyticsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onEvent(String name, Bundle params) {
        if (enabled) {
            Log.d(LOG_TAG, name + " " + params);
        }
    }
}
