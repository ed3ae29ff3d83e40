/*
 * Implements the ad contract on Google Mobile Ads, with Firebase Analytics for events.
 * Interstitial and rewarded ads load asynchronously into fields and are shown later only if the
 * field is set. Their full-screen callbacks clear those fields, so another load is needed before
 * the next show. The context field is set only by loadBanner and is read by buildAdSize and
 * initAnalytics, so loadBanner must run before initAnalytics. initAnalytics must in turn run
 * before any logEvent call.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.analytics.HiAnalyticsTools;

import java.util.ArrayList;
import java.util.List;

public class GoogleAdProvider extends AdProvider {
	private AdView bannerView;
	private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
	private com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;
	private FirebaseAnalytics analytics;
	private Context context;

	// Banner size fitted to the screen width in dp
	private com.google.android.gms.ads.AdSize buildAdSize() {
		// Converts the screen width from pixels to dp, because the adaptive banner size is
		// requested in dp. For example, 1080 px at density 2.75 gives 392.7, and the int cast
		// drops the fraction to 392 dp.
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float widthPixels = displayMetrics.widthPixels;
		float density = displayMetrics.density;
		int adWidth = (int) (widthPixels / density);

		return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
	}

	/**
	 * Must run only after rewardedAd is set, since it reads the field; that is why the load
	 * callback calls it. Dismissal nulls the field, so isReady turns false and loadRewarded is
	 * needed again.
	 */
	public void setupRewardedCallback() {
		rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				rewardListener.onLoaded();
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				rewardListener.onLoaded();
				rewardedAd = null;
			}

			@Override
			public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
				rewardListener.onRewardGranted(adError.getCode());
			}
		});
	}

	@Override
	public void initialize(Context context) {
		MobileAds.initialize(context);
	}

	@Override
	public void initAnalytics() {
		HiAnalyticsTools.enableLog();
		analytics = FirebaseAnalytics.getInstance(context);
	}

	@Override
	public void loadBanner(Context context, View parent) {
		this.context = context;
		// Devices that receive test ads
		List<String> testDeviceIds = new ArrayList<>();
		testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
		testDeviceIds.add("0E141E078374E798B69056EF8839E76D");
		// The request configuration is global to the SDK, so setting it here also applies to every
		// later interstitial and rewarded request, not only the banner.
		RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
		builder.setTestDeviceIds(testDeviceIds);
		RequestConfiguration requestConfiguration = builder.build();
		MobileAds.setRequestConfiguration(requestConfiguration);

		bannerView = new AdView(this.context);
		AdRequest adRequest = new AdRequest.Builder().build();
		com.google.android.gms.ads.AdSize adSize = this.buildAdSize();
		bannerView.setAdSize(adSize);
		bannerView.setAdUnitId(bannerId);
		// The parent must be a RelativeLayout, or the cast throws ClassCastException. The banner
		// is added before loadAd, so it already holds its place in the layout while the ad loads.
		RelativeLayout layout = (RelativeLayout) parent;
		layout.addView(bannerView);
		bannerView.loadAd(adRequest);
	}

	@Override
	public void loadInterstitial(Context context) {
		AdRequest adRequest = new AdRequest.Builder().build();
		// The load is asynchronous and this returns at once. interstitialAd stays null until
		// onAdLoaded, so a showInterstitial call made too early returns false.
		com.google.android.gms.ads.interstitial.InterstitialAd.load(context, interstitialId, adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				interstitialListener.onAdFailed(loadAdError.getCode());
			}

			@Override
			public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd iid) {
				// Assigned only on a successful load. Every full-screen callback clears it again,
				// so each interstitial is shown at most once.
				interstitialAd = iid;
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdShowedFullScreenContent() {
						interstitialListener.onAdLoaded();
						interstitialAd = null;
					}

					@Override
					public void onAdDismissedFullScreenContent() {
						interstitialAd = null;
						interstitialListener.onAdClosed();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
						interstitialAd = null;
						interstitialListener.onAdFailed(adError.getCode());
					}
				});
			}
		});
	}

	@Override
	public void loadRewarded(Context context) {
		AdRequest adRequest = new AdRequest.Builder().build();
		com.google.android.gms.ads.rewarded.RewardedAd.load(context, rewardedId, adRequest, new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError e) {
				// Leaving the field null makes isReady return false and makes showRewarded take
				// its no-ad branch.
				rewardedAd = null;
			}

			@Override
			public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd rewardedAd1) {
				// Assigned before setupRewardedCallback because that method reads this field.
				rewardedAd = rewardedAd1;
				setupRewardedCallback();
			}
		});
	}

	@Override
	public void logEvent(String eventName, String key, String value) {
		Bundle bundle = new Bundle();
		// The methods below put their extra values under the key with "1" and "2" appended.
		bundle.putString(key, value);
		// analytics stays null until initAnalytics runs, so calling this earlier throws
		// NullPointerException.
		analytics.logEvent(eventName, bundle);
	}

	@Override
	public void logEventWithParams(String eventName, String key, String value, String value2) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		bundle.putString(key + "1", value2);
		analytics.logEvent(eventName, bundle);
	}

	@Override
	public void logEventWithThreeParams(String eventName, String key, String value, String value2, String value3) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		bundle.putString(key + "1", value2);
		bundle.putString(key + "2", value3);
		analytics.logEvent(eventName, bundle);
	}

	@Override
	public boolean showInterstitial(Activity activity) {
		if(interstitialAd != null) {
			interstitialAd.show(activity);
			return true;
		}
		return false;
	}

	@Override
	public void showRewarded(Activity activity) {
		if (rewardedAd != null) {
			// This reward listener fires when the user earns the reward. It is separate from the
			// full-screen callback attached in setupRewardedCallback.
			rewardedAd.show(activity, new OnUserEarnedRewardListener() {
				@Override
				public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
					rewardListener.onOpened();
				}
			});
		} else {
			// No rewarded ad loaded yet
			rewardListener.onRewardGranted(-1979);
		}
	}

	@Override
	public void destroy(Context context) {

	}

	@Override
	public boolean isReady(Context context) {
		// True only while a rewarded ad is loaded, so callers take their own no-ad path otherwise.
		return rewardedAd != null;
	}

	@Override
	public void pause(Context context) {

	}

	@Override
	public void resume(Context context) {

	}
}
