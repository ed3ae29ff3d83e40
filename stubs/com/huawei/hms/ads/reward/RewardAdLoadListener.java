package com.huawei.hms.ads.reward;

/** Stand-in for HMS Ads' rewarded load listener, which can't be had here. */
public class RewardAdLoadListener {

    public void onRewardedLoaded() {
    }

    public void onRewardAdFailedToLoad(int errorCode) {
    }
}
