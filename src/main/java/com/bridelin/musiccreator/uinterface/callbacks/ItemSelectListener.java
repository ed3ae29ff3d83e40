package com.bridelin.musiccreator.uinterface.callbacks;

import app.music.model.Melody;

/**
 * The listener interface for receiving itemSelect events. The class that is interested in processing a itemSelect event
 * implements this interface.
 */
public interface ItemSelectListener {

    /**
     * On select.
     *
     * @param melody the melody
     * @param edit   the edit
     */
    void onSelect(Melody melody, boolean edit);

    /**
     * On dismiss.
     */
    void onDismiss();

}
