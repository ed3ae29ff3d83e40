/*
 * Keeps a list of selected musical square views, a clipboard snapshot of that list and a numeric
 * pending action. select adds views to the selection. prepareCut, prepareCopy and preparePaste
 * copy the current selection into the clipboard through fillClipboard, tag each view with the
 * action code and record it (0 none, 1 cut, 2 copy, 3 paste). clearSelection untags the views and
 * empties both lists but keeps the action code, while clearClipboardItems resets the code to 0.
 * The getters return the live internal lists, so changes made through them alter this object's
 * state.
 */
package com.bridelin.musiccreator.uinterface.common.components;

import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;

import java.util.ArrayList;
import java.util.List;

public class ClipboardSelection {

    private ArrayList<MusicalSquareView> selectedItems;
    private ArrayList<MusicalSquareView> clipboardItems;
    /**
     * Pending clipboard action code: 0 none, 1 cut, 2 copy, 3 paste. Only the prepare methods set
     * it, and clearClipboardItems resets it.
     */
    private int clipboardAction = 0;

    public ClipboardSelection() {
        selectedItems = new ArrayList<>();
        clipboardItems = new ArrayList<>();
    }

    /**
     *
     * @return the element type of the first clipboard item, or -1 when the clipboard is empty
     */
    public int getClipboardElementType() {
        if(clipboardItems.size() > 0) {
            MusicalSquareView sv = clipboardItems.get(0);
            return sv.getMusicalElement().getType();
        }
        return -1;
    }

    /**
     * Selects an element
     */
    public void select(MusicalSquareView elem) {
        // The view is flagged even when it is already selected; the contains check keeps the list
        // free of duplicates.
        elem.setSelectedForClipboard(true);
        if(!selectedItems.contains(elem)) {
            this.selectedItems.add(elem);
        }
    }

    public void clearClipboardItems() {
        this.clipboardItems.clear();
        this.clipboardAction = 0;
    }

    /**
     * clears the selection and the clipboard
     */
    public void clearSelection() {
        // Both view flags are cleared before the references are dropped, so no view is left
        // showing as selected or tagged.
        for(MusicalSquareView sv : this.selectedItems) {
            sv.setSelectedForClipboard(false);
            sv.setSelectedForClipboardAction(0);
        }
        this.selectedItems.clear();
        this.clipboardItems.clear();
    }

    public void prepareCopy() {
        // copy selection to clipboard
        fillClipboard(2);
        this.clipboardAction = 2;
    }

    public void prepareCut() {
        // copy selection to clipboard
        fillClipboard(1);
        this.clipboardAction = 1;
    }

    public int getClipboardAction() {
        return this.clipboardAction;
    }

    public ArrayList<MusicalSquareView> getClipboardItems() {
        return this.clipboardItems;
    }

    /**
     *
     * @return the span covered by the selected items, or 1 when the clipboard is empty
     */
    public int getClipboardSpan() {
        int span = 1;
        if(this.clipboardItems.size() > 0) {
            // Scans the start and end positions of the selected views. Example: views covering 2–6
            // and 4–12 give lowest 2, highest 12 and span 10.
            int lowestPosition = Integer.MAX_VALUE, highestPosition = 0;
            // calculate span
            for(MusicalSquareView sv : this.selectedItems) {
                if(lowestPosition > sv.getElementPosition()) {
                    lowestPosition = sv.getElementPosition();
                }
                if (highestPosition < sv.getElementEndPosition()) {
                    highestPosition = sv.getElementEndPosition();
                }
            }
            span = highestPosition - lowestPosition;
        }
        return span;
    }

    public ArrayList<MusicalSquareView> getSelectedItems() {
        return this.selectedItems;
    }

    public int getSelectedCount() {
        return this.selectedItems.size();
    }

    public boolean hasMultipleElementTypes() {
        // Collects the distinct type values. The result is true once two or more differ, and false
        // for an empty or single-type selection.
        List<Integer> types = new ArrayList<>();
        for(MusicalSquareView sv : this.selectedItems) {
            if (!types.contains(sv.getMusicalElement().getType())) {
                types.add(sv.getMusicalElement().getType());
            }
        }
        if(types.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasClipboardContent() {
        // Both tests are needed: clearSelection empties the list without resetting the action, and
        // clearClipboardItems resets the action to 0.
        return this.clipboardItems.size() > 0 && this.clipboardAction != 0;
    }

    public void preparePaste() {
        fillClipboard(3);
        this.clipboardAction = 3;
    }

    public void fillClipboard(int action) {
        // Starts from an empty clipboard with action 0, then copies the selection in order and
        // tags each view with the given code. The prepare methods set clipboardAction after this
        // call.
        this.clearClipboardItems();
        for (MusicalSquareView sv : this.selectedItems) {
            this.clipboardItems.add(sv);
            sv.setSelectedForClipboardAction(action);
        }
    }
}
