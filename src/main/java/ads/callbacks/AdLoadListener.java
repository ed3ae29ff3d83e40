/*
 * Callbacks for an ad's load, open, close and failure, and for a granted reward amount.
 */
package ads.callbacks;

public interface AdLoadListener {
    void onLoaded();
    void onRewardGranted(int amount);
    void onFailed();
    void onClosed();
    void onOpened();
}
