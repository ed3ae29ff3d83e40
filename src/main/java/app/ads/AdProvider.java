/*
 * Defines the shared contract for the app's ad and analytics backends, one subclass per ad
 * network, plus static checks for the device maker and for which mobile services are present.
 * Callers set ad unit ids and listeners through the setters first, since subclasses read these
 * protected fields when loading and showing. Then they call initialize, the load methods, and
 * later the matching show methods.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import ads.callbacks.AdListener2;
import ads.callbacks.AdLoadListener;

import com.huawei.hms.api.HuaweiApiAvailability;

public abstract class AdProvider {
    public static String instantGenreSelected = "Instant_genre_Selected";
    public static String instantToneSelected = "Instant_tone_Selected";
    public static String instantInsertSelected = "Instant_insert_Selected";
    public static String instantCreateSelected = "Instant_create_Selected";
    public static String instantRouteSelected = "Instant_route_selected";
    public static String manualRouteSelected = "Manual_route_selected";
    public static String valueKey = "Value";



    /**
     * Lowercases the manufacturer name before matching, so any capitalization counts. It looks
     * only at the maker, not at whether Huawei services are installed.
     */
    public static boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER;

        return manufacturer.toLowerCase().contains("huawei");
    }


    protected String bannerId;
    protected String interstitialId;
    protected String rewardedId;
    protected AdListener2 interstitialListener;
    protected AdLoadListener rewardListener;

    /**
     * Any nonzero status counts as unavailable. When the user can resolve the error, a dialog is
     * shown on the given activity before false is returned, so this needs an Activity and has a
     * visible side effect.
     */
    public static boolean isGoogleServicesAvailable(Activity activity) {
        com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if(status != 0) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            }
            return false;
        }
        return true;
    }
    /**
     * Only reports the result code and shows no dialog; any nonzero code gives false.
     */
    public static boolean isHuaweiServicesAvailable(Context context) {
        HuaweiApiAvailability availability = HuaweiApiAvailability.getInstance();
        int resultCode = availability.isHuaweiMobileServicesAvailable(context);
        return resultCode == 0;
    }

    public void setInterstitialListener(AdListener2 interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    public void setRewardListener(AdLoadListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public void setInterstitialId(String interstitialId) {
        this.interstitialId = interstitialId;
    }

    public void setRewardedId(String rewardedId) {
        this.rewardedId = rewardedId;
    }

    public abstract void initialize(Context context);
    public abstract void initAnalytics();
    public abstract void loadBanner(Context context, View parent);
    public abstract void loadInterstitial(Context context);
    public abstract void loadRewarded(Context context);
    public abstract void logEvent(String eventName, String key, String value);
    public abstract void logEventWithParams(String eventName, String key, String value, String value2);
    public abstract void logEventWithThreeParams(String eventName, String key, String value, String value2, String value3);

    /**
     * In both shown subclasses, returns true only when a loaded interstitial was handed to the SDK
     * to show, and false when none is ready.
     */
    public abstract boolean showInterstitial(Activity activity);
    public abstract void showRewarded(Activity activity);
    public abstract void destroy(Context context);
    public abstract boolean isReady(Context context);
    public abstract void pause(Context context);
    public abstract void resume(Context context);
}
