package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import standin.AdFill;

/**
 * Stand-in for Google Mobile Ads' rewarded ad, which can't be had here: it requests nothing. A load
 * fails with NO_FILL unless a test turned AdFill.rewarded on, and showing grants a reward only if a
 * test turned AdFill.reward on. Results are posted to the main looper.
 */
public class RewardedAd {

    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        AdFill.post(() -> {
            if (AdFill.rewarded) {
                loadCallback.onAdLoaded(new RewardedAd());
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdFill.NO_FILL));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // Showed, the optional reward and dismissed all come at once; the real ad waits for the
        // user.
        AdFill.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            if (AdFill.reward) {
                rewardListener.onUserEarnedReward(new RewardItem());
            }
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
