/*
 * Handles the answer of the delete-channel confirmation dialog that RowControlHandler opens. The
 * onResume callback removes the handler's row through the editor and marks the song as unsaved.
 * Each of the three callbacks clears the dimmed background on the container layout that was tinted
 * when the track settings popup opened.
 */
package com.bridelin.musiccreator.uinterface.musiccreator;

import androidx.core.content.ContextCompat;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.StateListener;

class DeleteChannelListener implements StateListener {
    final RowControlHandler  handler;
    DeleteChannelListener(RowControlHandler  rowControlHandler){
        handler = rowControlHandler;
    }
    @Override
    public void onPause() {
        handler.layout.setBackgroundColor(ContextCompat.getColor(handler.editor.context, R.color.transparente));
    }

    @Override
    public void onResume() {
        // removeChannel keeps the last remaining row on screen and only clears its channel data,
        // so deleting the only row leaves an empty row.
        handler.editor.removeChannel(handler.channelView);
        handler.editor.activity.setUnsavedChanges(true);
        handler.layout.setBackgroundColor(ContextCompat.getColor(handler.editor.context, R.color.transparente));
    }

    @Override
    public void onReady() {
        handler.layout.setBackgroundColor(ContextCompat.getColor(handler.editor.context, R.color.transparente));
    }
}
