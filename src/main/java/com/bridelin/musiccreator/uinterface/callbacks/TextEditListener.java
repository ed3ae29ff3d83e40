package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The listener interface for receiving textEdit events. The class that is interested in processing a textEdit event
 * implements this interface.
 */
public interface TextEditListener {

    /**
     * On commit.
     *
     * @param oldText the old text
     * @param newText the new text
     */
    void onCommit(String oldText, String newText);

    /**
     * On edit.
     *
     * @param oldText the old text
     * @param newText the new text
     */
    void onEdit(String oldText, String newText);

    /**
     * On cancel.
     */
    void onCancel();

}
