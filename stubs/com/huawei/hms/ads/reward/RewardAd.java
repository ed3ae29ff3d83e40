package com.huawei.hms.ads.reward;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.ads.AdParam;

import standin.AdFill;

/**
 * Stand-in for HMS Ads' rewarded ad, which can't be had here: it requests nothing. A load fails with
 * NO_FILL unless a test turned AdFill.rewarded on, and showing grants a reward only if a test turned
 * AdFill.reward on. Results are posted to the main looper.
 */
public class RewardAd {

    private boolean loaded;

    public RewardAd(Context context, String adId) {
    }

    public void loadAd(AdParam param, RewardAdLoadListener listener) {
        AdFill.post(() -> {
            loaded = AdFill.rewarded;
            if (loaded) {
                listener.onRewardedLoaded();
            } else {
                listener.onRewardAdFailedToLoad(AdFill.NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardAdStatusListener listener) {
        boolean shown = loaded;
        loaded = false;
        AdFill.post(() -> {
            if (!shown) {
                listener.onRewardAdFailedToShow(AdFill.NO_FILL);
                return;
            }
            // Opened, the optional reward and closed all come at once; the real ad waits for the
            // user.
            listener.onRewardAdOpened();
            if (AdFill.reward) {
                listener.onRewarded(new Reward());
            }
            listener.onRewardAdClosed();
        });
    }

    public void destroy(Context context) {
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }
}
