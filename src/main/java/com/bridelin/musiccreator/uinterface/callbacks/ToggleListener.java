package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The Interface ToggleListener.
 */
public interface ToggleListener {

    /**
     * On on.
     */
    void onOn();

    /**
     * On off.
     */
    void onOff();

}
