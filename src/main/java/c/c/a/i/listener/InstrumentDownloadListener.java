/*
 * Callbacks through which InstrumentDownloadTask reports progress and result per item id.
 */
package c.c.a.i.listener;

public interface InstrumentDownloadListener {
    void onStart(int itemId);
    void onSuccess(int itemId);
    void onProgress(int progress, int itemId, String name);
    void onFailure(int itemId);
}
