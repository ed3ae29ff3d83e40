/*
 * Callbacks for the lifecycle of an ad, with an integer code passed on failure.
 */
package ads.callbacks;

public interface AdListener2 {
    public void onAdLoaded();
    public void onAdFailed(int code);
    public void onAdOpened();
    public void onAdClosed();
    public void onAdClicked();
}
