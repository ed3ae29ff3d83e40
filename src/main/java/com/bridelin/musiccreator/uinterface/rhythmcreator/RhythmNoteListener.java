package com.bridelin.musiccreator.uinterface.rhythmcreator;

/**
 * Receives taps and long presses on rhythm grid cells.
 */
public interface RhythmNoteListener {

    /**
     * Called after the cell has flipped its own active state, so isActive already gives the new
     * value.
     */
    void onNoteClicked(RhythmNoteView view);

    /**
     * Only fired for cells that are enabled and active.
     */
    void onNoteLongPressed(RhythmNoteView view);
}
