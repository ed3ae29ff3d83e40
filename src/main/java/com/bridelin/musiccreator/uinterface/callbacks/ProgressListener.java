package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The listener interface for receiving progress events. The class that is interested in processing a progress event
 * implements this interface.
 */
public interface ProgressListener {

    /**
     * On progress.
     *
     * @param size     the size
     * @param progress the progress
     * @param length   the length
     */
    void onProgress(int size, float progress, int length);

}
