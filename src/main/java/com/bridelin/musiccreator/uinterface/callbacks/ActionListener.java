package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The Interface ActionListener: the level chooser's choices.
 */
public interface ActionListener {

    void onGuided();

    void onInstant();

    void onManual();

    void onCancel();

}
