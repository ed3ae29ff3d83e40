package com.huawei.hms.analytics;

/** Stand-in for HMS Analytics' debug switch, which can't be had here: HiAnalyticsInstance always logs. */
public class HiAnalyticsTools {

    public static void enableLog() {
    }
}
