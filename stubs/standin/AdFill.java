package standin;

import android.os.Handler;
import android.os.Looper;

/**
 * Switches shared by the Google Mobile Ads and HMS Ads stand-ins, which can't be had here. All start
 * off: every load fails with NO_FILL and no reward is granted. Only a test's own call turns them on.
 * Results are posted to the main looper, never delivered during the call that asked for them.
 */
public final class AdFill {

    public static final int NO_FILL = 3;

    public static boolean interstitial;
    public static boolean rewarded;
    public static boolean reward;

    private AdFill() {
    }

    public static void reset() {
        interstitial = false;
        rewarded = false;
        reward = false;
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
