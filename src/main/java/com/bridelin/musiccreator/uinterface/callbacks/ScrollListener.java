package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The Interface ScrollListener.
 */
public interface ScrollListener {

    /**
     * On scroll start.
     *
     * @param vertical the vertical
     */
    void onScrollStart(int vertical);

    /**
     * On scroll stop.
     */
    void onScrollStop();

    /**
     * On scroll end.
     */
    void onScrollEnd();

    /**
     * On scroll to.
     *
     * @param vertical the vertical
     */
    void onScrollTo(int vertical);

    /**
     * On scroll by.
     *
     * @param horizontal the horizontal
     */
    void onScrollBy(int horizontal);

}
