package com.huawei.hms.ads.reward;

/** Stand-in for HMS Ads' rewarded show listener, which can't be had here. */
public class RewardAdStatusListener {

    public void onRewardAdOpened() {
    }

    public void onRewardAdFailedToShow(int errorCode) {
    }

    public void onRewardAdClosed() {
    }

    public void onRewarded(Reward reward) {
    }
}
