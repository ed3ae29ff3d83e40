package com.huawei.hms.ads;

import android.content.Context;

/** Stand-in for HMS Ads' entry point, which can't be had here: it contacts nothing. */
public class HwAds {

    public static void init(Context context) {
    }
}
