/*
 * Draws vertical pixel lines over the full drawable height: a playback cursor that is always
 * drawn, an optional second cursor, and a pair of dashed loop markers. Callers pass positions
 * counted in musical positions together with the total count. The setters scale these to pixels
 * against the bounds width and store them even while the matching line is hidden. The visibility
 * setters then invalidate, so a stored value appears as soon as its line is turned on.
 */
package com.bridelin.musiccreator.uinterface.musiccreator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.AppSettings;
import app.MusicUtils;

import com.bridelin.musiccreator.R;

/**
 * Coordinates are in the drawable's own space: x is never offset by bounds.left, and y always
 * spans 0 to bounds.height().
 */
public class CursorDrawable extends Drawable {
    private Paint positionPaint, markerPaint, secondPositionPaint;
    /**
     * Holds the Rect that getBounds returned at construction; every width and height below is read
     * from it at call time.
     */
    private Rect bounds;
    private float position, second, loopStart, loopEnd;
    //special
    private boolean secondaryVisible, markersVisible;
    private Context context;

    public CursorDrawable(Context context) {
        this.context = context;
        positionPaint = new Paint();
        positionPaint.setStrokeWidth(4.0f);
        positionPaint.setColor(ContextCompat.getColor(context, R.color.purpledk));

        secondPositionPaint = new Paint();
        secondPositionPaint.setStrokeWidth(4.0f);
        secondPositionPaint.setColor(ContextCompat.getColor(context, R.color.orangedark));

        markerPaint = new Paint();
        markerPaint.setStrokeWidth(6.0f);
        markerPaint.setColor(ContextCompat.getColor(context, R.color.reddark));
        markerPaint.setPathEffect(new DashPathEffect(new float[]{ 10.0f, 10.0f }, 0.0f));

        bounds = getBounds();
        position = 0.0f;
        second = 0.0f;
        loopStart = 0.0f;
        // Starts 200 pixels in, so the end marker has a place before the first setLoopEnd call.
        loopEnd = 200.0f;
        secondaryVisible = false;
        markersVisible = false;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawLine(position, 0,
                position, 0.0f + bounds.height(), positionPaint);

        if (secondaryVisible) {
            canvas.drawLine(second, 0,
                    second, 0.0f + bounds.height(), secondPositionPaint);
        }

        if (markersVisible) {
            canvas.drawLine(loopStart, 0,
                    loopStart, 0.0f + bounds.height(), markerPaint);
            canvas.drawLine(loopEnd, 0,
                    loopEnd, 0.0f + bounds.height(), markerPaint);
        }
    }

    public float getBoundsWidth() {
        return bounds.width();
    }

    @Override
    public int getOpacity() { return PixelFormat.UNKNOWN; }
    @Override
    public void setAlpha(int alpha) { }
    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    public float getPosition() {
        return position;
    }

    /**
     * Maps position / totalPositions onto the width, e.g. position 16 of 64 on an 800 px width
     * gives loopEnd 200. A totalPositions of 0 or less leaves loopEnd unchanged.
     */
    public void setLoopEnd(float position, int totalPositions) {
        float boundsWidth = bounds.width();
        if (boundsWidth == 0) {
            // Bounds not laid out yet: estimate the width from the settings
            AppSettings settings = new AppSettings(context);
            float positionSize = MusicUtils.getPositionSize(context, settings.mode);
            // Example: 4 measure ticks and a position size of 10 give an estimated width of 4 * 16
            // * 10 = 640.
            boundsWidth = settings.getMeasureTicks() * 16 * positionSize;
        }
        if (totalPositions > 0) {
            loopEnd = position * boundsWidth / totalPositions;
            if (markersVisible)
                invalidateSelf();
        }
    }

    /**
     * Unlike setLoopEnd this has no fallback, so with a zero width loopStart becomes 0.
     */
    public void setLoopStart(float position, int totalPositions) {
        float boundsWidth = bounds.width();
        if (totalPositions > 0) {
            loopStart = position * boundsWidth / totalPositions;
            if (markersVisible)
                invalidateSelf();
        }
    }

    public void setMarkersVisible(boolean visible) {
        markersVisible = visible;
        invalidateSelf();
    }

    public void setSecondPosition(int position, int totalPositions) {
        float boundsWidth = bounds.width();
        if (totalPositions > 0) {
            second = position * boundsWidth / totalPositions;
            if (secondaryVisible)
                invalidateSelf();
        }
    }

    public void setSecondaryVisible(boolean visible) {
        secondaryVisible = visible;
        invalidateSelf();
    }

    public void setPosition(float position) {
        this.position = position;
        invalidateSelf();
    }

    /**
     * Scales the offset from the left edge by the given factor: 0.5 with offset 300 and left 100
     * gives 100.
     */
    public float setPositionFromOffset(float position, int horizontalOffset) {
        this.position = position * (horizontalOffset - bounds.left);
        invalidateSelf();
        return this.position;
    }

    /**
     * A fraction of 0.25 on an 800 px width places the cursor at 200; the pixel value is returned.
     */
    public float setPositionFraction(float fraction) {
        position = fraction * bounds.width();
        invalidateSelf();
        return position;
    }
}
