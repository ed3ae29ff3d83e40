package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The listener interface for receiving nameDialog events. The class that is interested in processing a nameDialog event
 * implements this interface.
 */
public interface NameDialogListener {

    /**
     * On confirm.
     *
     * @param name        the name
     * @param description the description
     */
    void onConfirm(String name, String description);

    /**
     * On rename.
     *
     * @param oldName the old name
     * @param newName the new name
     */
    void onRename(String oldName, String newName);

    /**
     * On error.
     *
     * @param error the error
     */
    void onError(String error);

    /**
     * On cancel.
     */
    void onCancel();

}
