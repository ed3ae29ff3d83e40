package com.bridelin.musiccreator.uinterface.rhythmcreator;

import android.view.View;

import app.music.model.RowManager;

/**
 * Receives the actions of a rhythm row's icon control: mute, solo, icon tap and edit.
 */
public interface RhythmIconListener {

    /**
     * Each callback names the row by both its header view and its RowManager entry.
     */
    void onMuteChanged(RhythmIconControlView iconView, RowManager.RowEntry entry, boolean enabled);

    void onSoloChanged(RhythmIconControlView iconView, RowManager.RowEntry entry, boolean enabled);

    void onIconClicked(RhythmIconControlView iconView, RowManager.RowEntry entry, View cached);

    void onEditClicked(RhythmIconControlView iconView, RowManager.RowEntry entry);
}
