package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' full-screen callback, which can't be had here: the callbacks the
 * app overrides.
 */
public class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
