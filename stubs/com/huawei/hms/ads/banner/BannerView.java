package com.huawei.hms.ads.banner;

import android.content.Context;
import android.view.View;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;

import standin.AdFill;

/**
 * Stand-in for HMS Ads' banner view, which can't be had here: an empty view that requests nothing.
 * Each load fails with NO_FILL, posted to the main looper and told to the listener set by then.
 */
public class BannerView extends View {

    private AdListener adListener;

    public BannerView(Context context) {
        super(context);
    }

    public void setAdId(String adId) {
    }

    public void setBannerAdSize(BannerAdSize size) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdParam param) {
        AdFill.post(() -> {
            if (adListener != null) {
                adListener.onAdFailed(AdFill.NO_FILL);
            }
        });
    }
}
