package com.bridelin.musiccreator.uinterface.callbacks;

import app.music.model.Instrument;

/**
 * The listener interface for receiving editor events: the track-settings dialog's volume bar,
 * mute and solo toggles, delete, cancel and instrument choice.
 */
public interface EditorListener {

    /**
     * The volume bar was let go.
     *
     * @param level the volume level
     */
    void onVolumeDragEnded(int level);

    /**
     * The dialog was cancelled.
     */
    void onCancelled();

    /**
     * The cancel button was pressed.
     */
    void onClose();

    /**
     * The volume bar was touched.
     *
     * @param level the volume level
     */
    void onVolumeDragStarted(int level);

    /**
     * The volume bar moved.
     *
     * @param level the volume level
     */
    void onVolumeChanged(int level);

    /**
     * On mute changed.
     *
     * @param muted whether the row is muted
     */
    void onMuteChanged(boolean muted);

    /**
     * The delete button was pressed.
     */
    void onDeleteRequested();

    /**
     * On item chosen.
     *
     * @param instrument the instrument
     */
    void onItemChosen(Instrument instrument);

    /**
     * On solo changed.
     *
     * @param solo whether the row plays solo
     */
    void onSoloChanged(boolean solo);
}
