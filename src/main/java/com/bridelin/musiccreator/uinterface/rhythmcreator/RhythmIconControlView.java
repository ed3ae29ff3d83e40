package com.bridelin.musiccreator.uinterface.rhythmcreator;

import android.content.Context;
import android.view.View;
import android.widget.ToggleButton;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.musiccreator.RowIconControlView;

/**
 * A rhythm row's header: the shared row icon control, always showing its controls. A long press
 * on the row asks for the row's settings (onHide of the row listener).
 */
public class RhythmIconControlView extends RowIconControlView {

    public RhythmIconControlView(Context context) {
        super(context);
        // Controls are shown from construction on.
        setControlsVisibility(VISIBLE);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getRowIconActionListener() != null)
                    getRowIconActionListener().onIconLongClicked(view);
                // Returning true even without a listener marks the long press as consumed, so it
                // is not followed by a click.
                return true;
            }
        });
    }

    /**
     * The inflated layout must hold a ToggleButton with id mute, or this throws.
     */
    public void setMuted(boolean value) {
        ((ToggleButton) findViewById(R.id.mute)).setChecked(value);
    }

    /**
     * The inflated layout must hold a ToggleButton with id solo, or this throws.
     */
    public void setSolo(boolean value) {
        ((ToggleButton) findViewById(R.id.solo)).setChecked(value);
    }
}
