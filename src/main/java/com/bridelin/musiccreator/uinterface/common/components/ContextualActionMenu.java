/*
 * Inflates an action-menu layout, wires its buttons to a PlaybackListener and lets callers choose
 * which controls are visible by numeric id. Each action button stores an action code in
 * selectedAction before calling the listener, and the cancel and confirm buttons pass that code
 * back so the listener knows which operation is being answered. showActions and
 * showActionsExclusive show the requested ids and then recompute container visibility. The action
 * row shows only if any of its controls is visible, the confirm row only if either text button is,
 * and the button bar only when both are. The copies picker holds a count from 1 to 64, which is
 * passed to onPaste.
 */
package com.bridelin.musiccreator.uinterface.common.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import app.AttrIds;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.PlaybackListener;

public class ContextualActionMenu extends LinearLayout {
    Button firstButton, secondButton;
    ImageButton deleteButton, cutButton, pasteButton, copyButton, editButton, numCopiesDownButton, numCopiesUpButton,
            splitButton;
    LinearLayout actionLayout, confirmLayout;
    View buttonBar;
    NumberPicker numCopiesPicker;
    boolean compact;
    /**
     * Code of the last tapped action (0 delete, 1 cut, 2 copy, 3 paste, 5 edit, 6 split), or -1
     * until one is tapped. The cut, copy and paste codes match ClipboardSelection's action codes.
     */
    int selectedAction;
    PlaybackListener actionMenuListener;

    public ContextualActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated inside readAttributes, so this call must come before the
        // findViewById lookups below, which would otherwise return null.
        readAttributes(context, attrs);

        deleteButton = (ImageButton) findViewById(R.id.btndelete);
        cutButton = (ImageButton) findViewById(R.id.btncut);
        pasteButton = (ImageButton) findViewById(R.id.btnpaste);
        copyButton = (ImageButton) findViewById(R.id.btncopy);
        numCopiesPicker = (NumberPicker) findViewById(R.id.numcopies);
        // Range 1–64 with no wrap-around; the up and down buttons below clamp to the same picker
        // bounds.
        numCopiesPicker.setMinValue(1);
        numCopiesPicker.setMaxValue(64);
        numCopiesPicker.setValue(1);
        numCopiesPicker.setWrapSelectorWheel(false);
        editButton = (ImageButton) findViewById(R.id.btnedit);
        numCopiesUpButton = (ImageButton) findViewById(R.id.btnnumcopiesup);
        numCopiesDownButton = (ImageButton) findViewById(R.id.btnnumcopiesdown);
        splitButton = (ImageButton) findViewById(R.id.btnsplit);
        actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
        confirmLayout = (LinearLayout) findViewById(R.id.confirmLayout);
        buttonBar = findViewById(R.id.btnBar);
        selectedAction = -1;
        setupClickListeners();
    }

    private void setupClickListeners() {
        firstButton = (Button) findViewById(R.id.btn1);
        firstButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel and confirm tolerate a missing listener, but the action buttons below
                // call it directly, so a listener must be set before any of them is tapped.
                if (actionMenuListener!= null) {
                    actionMenuListener.onCancel(selectedAction);
                }
            }
        });
        secondButton = (Button) findViewById(R.id.btn2);
        secondButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (actionMenuListener!= null) {
                    actionMenuListener.onConfirm(selectedAction);
                }
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedAction = 0;
                actionMenuListener.onDelete();
            }
        });

        cutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedAction = 1;
                actionMenuListener.onCut();
            }
        });

        pasteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedAction = 3;
                actionMenuListener.onPaste(numCopiesPicker.getValue());
            }
        });

        copyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedAction = 2;
                actionMenuListener.onCopy();
            }
        });

        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedAction = 5;
                actionMenuListener.onEdit();
            }
        });

        numCopiesDownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int value = numCopiesPicker.getValue();
                // Steps down by one but never below the picker minimum; for example 5 becomes 4
                // and 1 stays 1.
                if (value > numCopiesPicker.getMinValue()) {
                    value--;
                    numCopiesPicker.setValue(value);
                }
            }
        });

        numCopiesUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int value = numCopiesPicker.getValue();
                // Steps up by one and stops at the picker maximum of 64.
                if (value < numCopiesPicker.getMaxValue()) {
                    value++;
                    numCopiesPicker.setValue(value);
                }
            }
        });

        splitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedAction = 6;
                actionMenuListener.onSplit();
            }
        });
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        inflate(context, R.layout.custom_mu_ui_action_menu, this);
        // Only index 0 is read, as the compact flag defaulting to false. Recycling in finally
        // releases the array even if the read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.attrsSingle, 0, 0);
        try {
            compact = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    private void updateVisibility() {
        // The picker stands in for the whole copies group, because setCopiesControlsHidden always
        // toggles all three controls together.
        boolean actionLayoutVisible = (View.VISIBLE == editButton.getVisibility());
        actionLayoutVisible = actionLayoutVisible || View.VISIBLE == deleteButton.getVisibility()
                || View.VISIBLE == cutButton.getVisibility() || View.VISIBLE == copyButton.getVisibility()
                || View.VISIBLE == pasteButton.getVisibility() || View.VISIBLE == splitButton.getVisibility()
                || View.VISIBLE == numCopiesPicker.getVisibility();
        if (actionLayoutVisible) {
            showAction(9);
        } else {
            hideAction(9);
        }
        boolean confirmLayoutVisible = (View.VISIBLE == firstButton.getVisibility())
                || View.VISIBLE == secondButton.getVisibility();
        if (confirmLayoutVisible) {
            showAction(10);
        } else {
            hideAction(10);
        }

        // Runs after both rows are updated, so the bar reflects the final text-button visibility.
        updateButtonBar();
    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden controls take no layout space.
     */
    public void setCopiesControlsHidden(boolean hidden) {
        if (hidden) {
            numCopiesPicker.setVisibility(View.GONE);
            numCopiesDownButton.setVisibility(View.GONE);
            numCopiesUpButton.setVisibility(View.GONE);
        } else {
            numCopiesPicker.setVisibility(View.VISIBLE);
            numCopiesDownButton.setVisibility(View.VISIBLE);
            numCopiesUpButton.setVisibility(View.VISIBLE);
        }
    }

    // Action ids: 0 delete, 1 cut, 2 copy, 3 paste, 4 copies selector, 5 edit, 6 split,
    // 7 first button, 8 second button, 9 action layout, 10 confirm layout
    public void hideAction(int buttonId) {
        // Ids that match no case are ignored. Unlike showActions, hiding does not recompute the
        // row containers or the button bar.
        switch (buttonId) {
            case 0:
                deleteButton.setVisibility(GONE);
                break;
            case 1:
                cutButton.setVisibility(GONE);
                break;
            case 2:
                copyButton.setVisibility(GONE);
                break;
            case 3:
                pasteButton.setVisibility(GONE);
                break;
            case 4:
                setCopiesControlsHidden(true);
                break;
            case 5:
                editButton.setVisibility(GONE);
                break;
            case 6:
                splitButton.setVisibility(GONE);
                break;
            case 9:
                actionLayout.setVisibility(GONE);
                break;
            case 10:
                confirmLayout.setVisibility(GONE);
            case 7:
                firstButton.setVisibility(GONE);
                break;
            case 8:
                secondButton.setVisibility(GONE);
                break;
        }
    }

    public void setButtonTexts(String text1, String text2) {
        firstButton.setText(text1);
        secondButton.setText(text2);
    }

    public void showAction(int buttonId) {
        // Toggles only the one view; showActions adds the container and bar recalculation on top
        // of this.
        switch (buttonId) {
            case 0:
                deleteButton.setVisibility(VISIBLE);
                break;
            case 1:
                cutButton.setVisibility(VISIBLE);
                break;
            case 2:
                copyButton.setVisibility(VISIBLE);
                break;
            case 3:
                pasteButton.setVisibility(VISIBLE);
                break;
            case 4:
                setCopiesControlsHidden(false);
                break;
            case 5:
                editButton.setVisibility(VISIBLE);
                break;
            case 6:
                splitButton.setVisibility(VISIBLE);
                break;
            case 7:
                firstButton.setVisibility(VISIBLE);
                break;
            case 8:
                secondButton.setVisibility(VISIBLE);
                break;
            case 9:
                actionLayout.setVisibility(VISIBLE);
                break;
            case 10:
                confirmLayout.setVisibility(VISIBLE);
                break;
        }
    }

    public void showActions(int[] buttonList) {
        // Example: {0, 2, 7, 8} shows delete, copy and both text buttons; updateVisibility then
        // shows both rows and the button bar.
        for (int buttonId : buttonList) {
            showAction(buttonId);
        }
        updateVisibility();
    }

    public PlaybackListener getActionMenuListener() {
        return actionMenuListener;
    }

    public void showActionsExclusive(int[] buttonIds, boolean hideAllOthers) {
        // Resets each individual control but not the two row containers; updateVisibility inside
        // showActions sets those from the result.
        if (hideAllOthers) {
            deleteButton.setVisibility(GONE);
            cutButton.setVisibility(GONE);
            copyButton.setVisibility(GONE);
            pasteButton.setVisibility(GONE);
            editButton.setVisibility(GONE);
            splitButton.setVisibility(GONE);
            secondButton.setVisibility(GONE);
            firstButton.setVisibility(GONE);
            setCopiesControlsHidden(true);
        }
        showActions(buttonIds);
    }

    public void updateButtonBar() {
        // The bar appears only when both text buttons are visible; a single visible button hides
        // it.
        if (View.VISIBLE == firstButton.getVisibility() && View.VISIBLE == secondButton.getVisibility()) {
            buttonBar.setVisibility(VISIBLE);
        } else {
            buttonBar.setVisibility(GONE);
        }
    }

    public void setActionMenuListener(PlaybackListener listener) {
        this.actionMenuListener = listener;
    }

    public void setupNumCopies(int selectedAmount) {
        // The value is not checked here; with wrapping off, NumberPicker clamps it into its 1–64
        // range.
        numCopiesPicker.setValue(selectedAmount);
    }
}
