package com.bridelin.musiccreator.uinterface.callbacks;

import app.music.model.SavedItem;

import java.util.List;

/**
 * The listener interface for receiving list events. The class that is interested in processing a list event implements
 * this interface.
 */
public interface ListListener {

    /**
     * On list item selected.
     *
     * @param selected the selected
     */
    void onListItemSelected(int selected);

    /**
     * On list cleared.
     */
    void onListCleared();

    /**
     * On list replaced.
     *
     * @param items the items
     */
    void onListReplaced(List<SavedItem> items);

}
