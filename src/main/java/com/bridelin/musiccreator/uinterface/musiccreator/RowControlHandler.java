/*
 * Receives the track settings popup's events for one row and applies them to that row's
 * ChannelView. Volume, mute, solo and instrument changes go straight to the row. Delete opens a
 * confirmation dialog handled by DeleteChannelListener, which reads this handler's editor, row and
 * layout. Cancel and close clear the dimmed container background.
 */
package com.bridelin.musiccreator.uinterface.musiccreator;

import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.ads.AdProvider;
import app.music.model.Instrument;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.EditorListener;
import com.bridelin.musiccreator.uinterface.dialogs.MessageDialog;

class RowControlHandler implements EditorListener {
    final ChannelView channelView;
    final MusicMainEditor editor;
    final LinearLayout layout;
    RowControlHandler(MusicMainEditor musicMainEditor, ChannelView itemView, LinearLayout containerLay){
        editor = musicMainEditor;
        channelView = itemView;
        layout = containerLay;
    }
    @Override
    public void onVolumeDragEnded(int newLevel) {
        channelView.setVolume(newLevel);
        // The volume is recorded in the event as text.
        editor.activity.trackEvent("Manual_row_click", AdProvider.valueKey, "VolumeChange", "" + newLevel, "");
    }

    @Override
    public void onCancelled() {
        layout.setBackgroundColor(ContextCompat.getColor(editor.context, R.color.transparente));
    }

    @Override
    public void onClose() {
        layout.setBackgroundColor(ContextCompat.getColor(editor.context, R.color.transparente));
    }

    /**
     * A drag start and a step both set the volume; only a step marks the composition as unsaved.
     */
    @Override
    public void onVolumeDragStarted(int newValue) {
        channelView.setVolume(newValue);
    }

    @Override
    public void onVolumeChanged(int level) {
        channelView.setVolume(level);
        // Marks the song as unsaved on each volume step.
        editor.activity.setUnsavedChanges(true);
    }

    @Override
    public void onMuteChanged(boolean isChecked) {
        // Mute does not mark the song as unsaved.
        channelView.setMuted(isChecked);
    }

    @Override
    public void onDeleteRequested() {
        // The confirmation gets a DeleteChannelListener that holds this handler, so removing the
        // row reuses this handler's editor and row.
        new MessageDialog(editor.context, new DeleteChannelListener(this),
                editor.context.getString(R.string.deletechannelquestion),
                editor.context.getString(R.string.delete), editor.context.getString(R.string.cancel),
                1).show();
    }

    @Override
    public void onItemChosen(Instrument instrument) {
        // An instrument whose datetime is "downloadinstrument" opens the instrument library
        // instead of being applied.
        if (instrument.getDatetime().equals("downloadinstrument")) {
            layout.setBackgroundColor(ContextCompat.getColor(editor.context, R.color.transparente));
            editor.activity.openLibrary("instrument","",0,0,0);
            editor.activity.trackEvent("Manual_row_click", AdProvider.valueKey, "download_Instrument", "", "");
        } else {
            // Only rows of types 4 and 2 take an instrument; for other rows the choice is ignored.
            if (channelView.getChannelType() == 4 || channelView.getChannelType() == 2) {
                channelView.setInstrument(instrument);
                editor.activity.setUnsavedChanges(true);
                editor.activity.trackEvent("Manual_row_click", AdProvider.valueKey, "selected_Instrument", instrument.getDatetime(), "");
            }
        }
    }

    @Override
    public void onSoloChanged(boolean isChecked) {
        channelView.setSolo(isChecked);
        // Solo on one row changes which other rows are muted, so every row's muted-by-solo state
        // is recomputed.
        editor.updateSoloState(channelView, isChecked);
    }
}
