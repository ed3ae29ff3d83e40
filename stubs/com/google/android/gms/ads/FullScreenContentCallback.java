package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' full-screen callback, which can't be had here. Named as the app
 * overrides it: e = the ad was shown, b = the ad was dismissed.
 */
public class FullScreenContentCallback {

    public void e() {
    }

    public void b() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
