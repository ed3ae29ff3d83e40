/*
 * Acts on the answer to the delete-channel question that IconChannelListener opens. The onResume
 * callback removes the row through the editor unless it is the only icon left, in which case it
 * shows an error toast. Every callback returns the shared top layout to a transparent background.
 */
package com.bridelin.musiccreator.uinterface.rhythmcreator;

import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.StateListener;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;

class DeleteConfirmListener implements StateListener {
    final IconChannelListener outer;

    DeleteConfirmListener(IconChannelListener outer) {
        this.outer = outer;
    }

    @Override
    public void onPause() {
        outer.layout.setBackgroundColor(ContextCompat.getColor(outer.editor.context, R.color.transparente));
    }

    @Override
    public void onResume() {
        try {
            // The row is removed only when at least one other icon stays in the container, so this
            // path never deletes the last instrument row.
            if (outer.editor.iconsContainer.getChildCount() > 1) {
                outer.editor.removeRow(outer.row);
            } else {
                ToastHelper.show(outer.editor.activity, outer.editor.getContext().getString(R.string.dialog_error_delete_instrument), Toast.LENGTH_SHORT, false);
            }
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 11");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(RhythmMainEditor.TAG, "Error deleting row: " + e.getMessage());
            e.printStackTrace();
        }
        // This runs after both the delete and the catch block, so the popup tint is cleared even
        // when removeRow throws.
        outer.layout.setBackgroundColor(ContextCompat.getColor(outer.editor.context, R.color.transparente));
    }

    @Override
    public void onReady() {
        outer.layout.setBackgroundColor(ContextCompat.getColor(outer.editor.context, R.color.transparente));
    }
}
