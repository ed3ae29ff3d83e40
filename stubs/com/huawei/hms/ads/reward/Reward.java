package com.huawei.hms.ads.reward;

/** Stand-in for HMS Ads' reward, which can't be had here: it carries nothing. */
public class Reward {
}
