package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The Interface StateListener.
 */
public interface StateListener {

    /**
     * On pause.
     */
    void onPause();

    /**
     * On resume.
     */
    void onResume();

    /**
     * On ready.
     */
    void onReady();

}
