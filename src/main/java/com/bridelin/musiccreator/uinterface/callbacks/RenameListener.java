package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The Interface RenameListener.
 */
public interface RenameListener {

    /**
     * On rename.
     *
     * @param oldName the old name
     * @param newName the new name
     */
    void onRename(String oldName, String newName);

    /**
     * On cancel.
     */
    void onCancel();

}
