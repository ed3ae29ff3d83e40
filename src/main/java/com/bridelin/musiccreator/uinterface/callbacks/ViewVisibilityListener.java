package com.bridelin.musiccreator.uinterface.callbacks;

import android.view.View;

/**
 * The Interface ViewVisibilityListener: a row icon's solo and mute toggles, tap and long press.
 */
public interface ViewVisibilityListener {

    /**
     * On mute changed.
     *
     * @param muted whether the row is muted
     */
    void onMuteChanged(boolean muted);

    /**
     * On solo changed.
     *
     * @param solo whether the row plays solo
     */
    void onSoloChanged(boolean solo);

    /**
     * The icon was tapped.
     *
     * @param v the touched view
     */
    void onIconClicked(View v);

    /**
     * The icon was long-pressed.
     *
     * @param v the pressed view
     */
    void onIconLongClicked(View v);
}
