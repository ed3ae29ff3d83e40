package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The Interface ActionListener.
 */
public interface ActionListener {

    /**
     * On create.
     */
    void onCreate();

    /**
     * On delete.
     */
    void onDelete();

    /**
     * On copy.
     */
    void onCopy();

    /**
     * On paste.
     */
    void onPaste();

}
