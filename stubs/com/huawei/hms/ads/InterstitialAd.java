package com.huawei.hms.ads;

import android.content.Context;

import standin.AdFill;

/**
 * Stand-in for HMS Ads' interstitial, which can't be had here: it requests nothing. A load fails with
 * NO_FILL unless a test turned AdFill.interstitial on; results go to the listener set by the time
 * they are posted to the main looper.
 */
public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdId(String adId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdParam param) {
        AdFill.post(() -> {
            loaded = AdFill.interstitial;
            if (adListener == null) {
                return;
            }
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailed(AdFill.NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        // Opened, impression and closed come at once; the real ad waits for the user to close it.
        AdFill.post(() -> {
            adListener.onAdOpened();
            adListener.onAdImpression();
            adListener.onAdClosed();
        });
    }
}
