package com.google.android.gms.ads.rewarded;

/** Stand-in for Google Mobile Ads' reward item, which can't be had here: it carries nothing. */
public class RewardItem {
}
