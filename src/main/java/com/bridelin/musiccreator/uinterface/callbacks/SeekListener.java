package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The Interface SeekListener.
 */
public interface SeekListener {

    /**
     * On start.
     *
     * @param channel the channel
     */
    void onStart(int channel);

    /**
     * On stop.
     *
     * @param channel the channel
     */
    void onStop(int channel);

}
