package com.huawei.hms.ads.banner;

import android.content.Context;
import android.view.View;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;

import standin.AdFill;

/**
 * Stand-in for HMS Ads' banner view, which can't be had here: an empty view that requests nothing
 * and reserves the size of its banner size, as the real view does.
 * Each load fails with NO_FILL, posted to the main looper and told to the listener set by then.
 */
public class BannerView extends View {

    private AdListener adListener;
    private BannerAdSize bannerAdSize;

    public BannerView(Context context) {
        super(context);
    }

    public void setAdId(String adId) {
    }

    public void setBannerAdSize(BannerAdSize size) {
        this.bannerAdSize = size;
        requestLayout();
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = bannerAdSize == null ? 0 : bannerAdSize.getWidthPx(getContext());
        int height = bannerAdSize == null ? 0 : bannerAdSize.getHeightPx(getContext());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
