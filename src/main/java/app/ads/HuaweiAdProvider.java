/*
 * Implements the ad contract on Huawei Mobile Services ads, with HiAnalytics for events. Each
 * loadInterstitial call creates a new interstitial object, which then reloads itself after a click
 * or close. The rewarded ad is created once and kept, and pause, resume and destroy are passed on
 * to it. The context field is set only in loadBanner and is what initAnalytics uses, so loadBanner
 * comes first, then initAnalytics, then any logging. isReady and showRewarded use rewardAd without
 * a null check, so loadRewarded must have run before them.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdLoadListener;
import com.huawei.hms.ads.reward.RewardAdStatusListener;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.huawei.hms.analytics.HiAnalyticsTools;

public class HuaweiAdProvider extends AdProvider {
    private InterstitialAd interstitialAd;
    private RewardAd rewardAd;
    private HiAnalyticsInstance analyticsInstance;
    private Context context;

    @Override
    public void destroy(Context context) {
        // Only the rewarded ad is released here; the interstitial and the banner are left as they
        // are.
        if(rewardAd != null) {
            rewardAd.destroy(context);
        }
    }

    @Override
    public void initialize(Context context) {
        HwAds.init(context);
    }

    @Override
    public void initAnalytics() {
        HiAnalyticsTools.enableLog();
        analyticsInstance = HiAnalytics.getInstance(context);
        analyticsInstance.setAnalyticsEnabled(true);
    }

    @Override
    public boolean isReady(Context context) {
        // Reports the SDK's own loaded flag. rewardAd exists only after loadRewarded, so calling
        // this first throws NullPointerException.
        return rewardAd.isLoaded();
    }

    @Override
    public void loadBanner(Context context, View parent) {
        this.context = context;
        AdParam adParam = new AdParam.Builder().build();
        BannerView bannerView = new BannerView(this.context);
        bannerView.setAdId(bannerId);
        // The smart size lets the SDK fit the banner width itself, whereas the Google backend
        // computes an adaptive size from the screen width.
        bannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_SMART);
        bannerView.loadAd(adParam);
        // Every callback here is empty, so banner load results and clicks are not reported to the
        // app.
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailed(int i) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLeave() {
            }

            @Override
            public void onAdClosed() {
            }
        });
        // The parent must be a RelativeLayout, or the cast throws ClassCastException.
        RelativeLayout relativeLayout = (RelativeLayout) parent;
        relativeLayout.addView(bannerView);
    }

    @Override
    public void loadInterstitial(Context context) {
        // A new InterstitialAd replaces any previous one on each call. The adParam built below is
        // captured by the listener and reused for reloads.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdId(interstitialId);
        AdParam adParam = new AdParam.Builder().build();
        interstitialAd.loadAd(adParam);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailed(int i) {
                interstitialListener.onAdFailed(i);
            }

            @Override
            public void onAdOpened() {
                interstitialListener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                // Starts loading the next interstitial on the same object before notifying the
                // listener. showInterstitial can then succeed again once that load completes, with
                // no new loadInterstitial call.
                interstitialAd.loadAd(adParam);
                interstitialListener.onAdClicked();
            }

            @Override
            public void onAdLeave() {
            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(adParam);
                interstitialListener.onAdClosed();
            }

            @Override
            public void onAdImpression() {
                // The listener's onAdLoaded is called from the impression callback; the SDK's own
                // load callback above does nothing.
                interstitialListener.onAdLoaded();
            }
        });
    }

    @Override
    public void loadRewarded(Context context) {
        // The RewardAd is created only once, with the rewardedId at that moment. Later calls
        // reload the same object, so changing rewardedId afterwards has no effect here.
        if(rewardAd == null) {
            rewardAd = new RewardAd(context, rewardedId);
        }
        RewardAdLoadListener adLoadListener = new RewardAdLoadListener() {
            @Override
            public void onRewardedLoaded() {
                // Both load callbacks check for a null listener, so loading may start before one
                // is set. The show callbacks below do not check.
                if(rewardListener != null) {
                    rewardListener.onClosed();
                }
            }

            @Override
            public void onRewardAdFailedToLoad(int i) {
                if(rewardListener != null) {
                    rewardListener.onRewardGranted(i);
                }

            }
        };
        AdParam adParam = new AdParam.Builder().build();
        rewardAd.loadAd(adParam, adLoadListener);
    }

    @Override
    public void pause(Context context) {
        // Does nothing until loadRewarded has created rewardAd, and the same holds for resume.
        if(rewardAd != null) {
            rewardAd.pause(context);
        }
    }

    @Override
    public void logEvent(String eventName, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        analyticsInstance.onEvent(eventName, bundle);
    }

    @Override
    public void logEventWithParams(String eventName, String key, String value, String value2) {
        Bundle bundle = new Bundle();
        // The extra values go under the key with "1" and "2" appended. For example, key "Value"
        // gives the keys Value, Value1 and Value2.
        bundle.putString(key, value);
        bundle.putString(key + "1", value2);
        analyticsInstance.onEvent(eventName, bundle);
    }

    @Override
    public void logEventWithThreeParams(String eventName, String key, String value, String value2, String value3) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        bundle.putString(key + "1", value2);
        bundle.putString(key + "2", value3);
        analyticsInstance.onEvent(eventName, bundle);
    }

    @Override
    public void resume(Context context) {
        if(rewardAd != null) {
            rewardAd.resume(context);
        }
    }

    @Override
    public boolean showInterstitial(Activity activity) {
        // Checks isLoaded as well as null, because the object exists from loadInterstitial onward,
        // even while it is still loading or after a failed load.
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public void showRewarded(Activity activity) {
        // These callbacks use rewardListener without a null check, so a listener must be set
        // before showing.
        rewardAd.show(activity, new RewardAdStatusListener() {
            @Override
            public void onRewardAdOpened() {

            }

            @Override
            public void onRewardAdFailedToShow(int i) {
                rewardListener.onRewardGranted(i);
            }

            @Override
            public void onRewardAdClosed() {
                rewardListener.onFailed();
            }

            @Override
            public void onRewarded(Reward reward) {
                rewardListener.onOpened();
            }
        });
    }
}
