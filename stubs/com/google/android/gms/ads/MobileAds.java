package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' entry point, which can't be had here: it contacts nothing. Members
 * are named as the app calls them (a = initialize).
 */
public class MobileAds {

    public static void a(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
