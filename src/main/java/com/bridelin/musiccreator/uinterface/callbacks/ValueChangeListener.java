package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The listener interface for receiving valueChange events. The class that is interested in processing a valueChange
 * event implements this interface.
 */
public interface ValueChangeListener {

    /**
     * On value a.
     *
     * @param value the value
     */
    void onValueA(int value);

    /**
     * On value b.
     *
     * @param value the value
     */
    void onValueB(int value);

    /**
     * On value c.
     *
     * @param value the value
     */
    void onValueC(int value);

    /**
     * On value d.
     *
     * @param value the value
     */
    void onValueD(int value);

    /**
     * Same contract as the other value callbacks: the receiver gets the new int value.
     */
    void onValueE(int value);

    /**
     * Same contract as the other value callbacks: the receiver gets the new int value.
     */
    void onValueF(int value);

}
