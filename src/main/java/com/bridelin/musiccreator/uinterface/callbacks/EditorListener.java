package com.bridelin.musiccreator.uinterface.callbacks;

import app.music.model.Instrument;

/**
 * The listener interface for receiving editor events. The class that is
 * interested in processing a editor event implements this interface
 */
public interface EditorListener {

    /**
     * On level.
     *
     * @param level the level
     */
    void onLevel(int level);

    /**
     * On open.
     */
    void onOpen();

    /**
     * On close.
     */
    void onClose();

    /**
     * On position.
     *
     * @param position the position
     */
    void onPosition(int position);

    /**
     * On offset.
     *
     * @param offset the offset
     */
    void onOffset(int offset);

    /**
     * On flag.
     *
     * @param flag the flag
     */
    void onFlag(boolean flag);

    /**
     * On reset.
     */
    void onReset();

    /**
     * On item chosen.
     *
     * @param instrument the instrument
     */
    void onItemChosen(Instrument instrument);

    /**
     * On toggle.
     *
     * @param off the off
     */
    void onToggle(boolean off);

}
