/*
 * Receives the track-settings popup's callbacks for a single row and pushes each change into the
 * row's channel, the row's icon view and, for some events, the editor. It holds the editor, the
 * row entry, the icon view and the tinted top layout, so every callback acts without any lookup. A
 * delete request chains to DeleteConfirmListener, which reads these same fields after the user
 * answers.
 */
package com.bridelin.musiccreator.uinterface.rhythmcreator;

import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.music.model.Instrument;
import app.music.model.RowManager;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.EditorListener;
import com.bridelin.musiccreator.uinterface.dialogs.MessageDialog;

/**
 * Relays track-settings dialog events for one row. Volume levels are percentages stored as 0.0 to
 * 1.0 on the channel. Only onVolumeChanged marks the rhythm as edited.
 */
class IconChannelListener implements EditorListener {
    final RhythmMainEditor editor;
    final RowManager.RowEntry row;
    final RhythmIconControlView iconView;
    final LinearLayout layout;

    IconChannelListener(RhythmMainEditor editor, RowManager.RowEntry entry, RhythmIconControlView iconView, LinearLayout layout) {
        this.editor = editor;
        row = entry;
        this.iconView = iconView;
        this.layout = layout;
    }

    @Override
    public void onVolumeChanged(int level) {
        editor.markEdited();
        // The float cast matters here: integer level / 100 would give 0 for every level below 100,
        // while 75 correctly becomes 0.75.
        row.channel.setVolume(((float) level / 100));
        iconView.setVolume(level);
    }

    @Override
    public void onVolumeDragStarted(int level) {
        row.channel.setVolume(((float) level / 100));
        iconView.setVolume(level);
    }

    @Override
    public void onClose() {
        layout.setBackgroundColor(ContextCompat.getColor(editor.context, R.color.transparente));
    }

    @Override
    public void onCancelled() {
        layout.setBackgroundColor(ContextCompat.getColor(editor.context, R.color.transparente));
    }

    @Override
    public void onSoloChanged(boolean flag) {
        iconView.setSolo(flag);
        // Soloing one row changes which other rows are heard, so the row manager is asked to
        // recompute its mute states after the icon updates.
        editor.rhythmRoll.updateMuteStates();
    }

    @Override
    public void onMuteChanged(boolean flag) {
        iconView.setMuted(flag);
    }

    @Override
    public void onItemChosen(Instrument replacement) {
        // Picking the instrument the row already has does nothing, which avoids requeueing its
        // sound and retagging its cells.
        if (replacement.getItemId() != row.instrument.getItemId()) {
            editor.updateRowInstrument(iconView, row, replacement);
        }
    }

    @Override
    public void onDeleteRequested() {
        // The confirmation listener receives this object so it can reach the editor, the row and
        // the top layout once the user answers.
        new MessageDialog(
                editor.context, new DeleteConfirmListener(IconChannelListener.this),
                editor.context.getString(R.string.deletechannelquestion), editor.context.getString(R.string.delete),
                editor.context.getString(R.string.cancel), 1
        ).show();
    }

    @Override
    public void onVolumeDragEnded(int level) {
        row.channel.setVolume(((float) level / 100));
        iconView.setVolume(level);
    }
}
