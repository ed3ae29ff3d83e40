package com.bridelin.musiccreator.uinterface.callbacks;

import android.graphics.Canvas;

import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;

/**
 * The Interface CanvasDrawer.
 */
public interface CanvasDrawer {

    /**
     * Draw.
     *
     * @param canvas            the canvas
     * @param musicalSquareView the square view being drawn
     */
    void draw(Canvas canvas, MusicalSquareView musicalSquareView);

}
