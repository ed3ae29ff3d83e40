package com.bridelin.musiccreator.uinterface.callbacks;

import android.view.View;

/**
 * The Interface ViewVisibilityListener.
 */
public interface ViewVisibilityListener {

    /**
     * Sets the visible state.
     *
     * @param state the new visible state
     */
    void setVisibleState(boolean state);

    /**
     * Sets the enabled state.
     *
     * @param state the new enabled state
     */
    void setEnabledState(boolean state);

    /**
     * On show.
     *
     * @param v the v
     */
    void onShow(View v);

    /**
     * On hide.
     *
     * @param v the v
     */
    void onHide(View v);

}
