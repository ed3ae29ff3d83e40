/*
 * Callbacks through which RhythmDownloadTask reports progress by index and result by index and
 * slot.
 */
package c.c.a.i.listener;

public interface RhythmDownloadListener {
    void onStart(int index);
    void onSuccess(int index, int slot);
    void onProgress(int progress, int index);
    void onFailure(int index, int slot);
}
