package com.huawei.hms.ads;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Stand-in for HMS Ads' banner size, which can't be had here. The smart size is the screen's width
 * and 32, 50 or 90 dp high by the screen's height (up to 400 dp, up to 720 dp, more).
 */
public class BannerAdSize {

    public static final BannerAdSize BANNER_SIZE_SMART = new BannerAdSize();

    public int getWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getHeightPx(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int height = configuration.screenHeightDp <= 400 ? 32 : configuration.screenHeightDp <= 720 ? 50 : 90;
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
