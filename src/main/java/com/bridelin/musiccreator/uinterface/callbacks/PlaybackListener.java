package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The Interface PlaybackListener: the contextual action menu's buttons.
 */
public interface PlaybackListener {

    void onCut();

    /**
     * The first confirm button.
     *
     * @param action the id of the last chosen action
     */
    void onCancel(int action);

    void onEdit();

    void onDelete();

    void onPaste(int numCopies);

    /**
     * The second confirm button.
     *
     * @param action the id of the last chosen action
     */
    void onConfirm(int action);

    void onSplit();

    void onCopy();

}
