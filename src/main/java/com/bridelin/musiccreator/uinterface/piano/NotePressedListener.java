/*
 * Receives taps, long presses and drag resizes (new size in units) from a MelodyNoteView.
 */
package com.bridelin.musiccreator.uinterface.piano;

public interface NotePressedListener {
    void onNoteTapped(MelodyNoteView noteView);
    void onNoteLongPressed(MelodyNoteView noteView);
    void onNoteResized(MelodyNoteView noteView, int newWidth);
}
