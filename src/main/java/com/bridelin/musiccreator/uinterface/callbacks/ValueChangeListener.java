package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The listener interface for receiving valueChange events. The class that is interested in processing a valueChange
 * event implements this interface.
 */
public interface ValueChangeListener {

    /**
     * On play clicked.
     *
     * @param value the value
     */
    void onPlayClicked(int value);

    /**
     * On insert clicked.
     *
     * @param value the value
     */
    void onInsertClicked(int value);

    /**
     * On trash clicked.
     *
     * @param value the value
     */
    void onTrashClicked(int value);

    /**
     * On mp3 clicked.
     *
     * @param value the value
     */
    void onMp3Clicked(int value);

    /**
     * Same contract as the other value callbacks: the receiver gets the new int value.
     */
    void onWavClicked(int value);

    /**
     * Same contract as the other value callbacks: the receiver gets the new int value.
     */
    void onMidiClicked(int value);

}
