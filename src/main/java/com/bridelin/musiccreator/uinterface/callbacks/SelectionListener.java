package com.bridelin.musiccreator.uinterface.callbacks;

import app.music.model.Rhythm;

/**
 * The Interface SelectionListener.
 */
public interface SelectionListener {

    /**
     * On select.
     *
     * @param rhythm   the element
     * @param numSteps the num steps
     */
    void onSelect(Rhythm rhythm, boolean numSteps);

    /**
     * On dismiss.
     */
    void onDismiss();

}
