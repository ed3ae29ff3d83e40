package com.huawei.hms.ads;

/** Stand-in for HMS Ads' banner size, which can't be had here. */
public class BannerAdSize {

    public static final BannerAdSize BANNER_SIZE_SMART = new BannerAdSize();
}
