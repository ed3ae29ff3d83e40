/*
 * Draws a horizontal ruler of numbered measures with a start marker and an optional end marker,
 * and lets the user tap to move the start or drag either marker. Playback start, end and the ruler
 * maximum are kept in position units; drawing, measuring and touch handling each turn them into x
 * coordinates by multiplying by MusicUtils.getPositionSize, times 4 when zoomed. updateMarkerRects
 * must run after a position change so the rects used for touch hit tests match what is drawn.
 * Changes go to the ProgressListener with target 1 for start and 2 for end, and
 * normalizePlaybackRange swaps the two whenever end falls before start.
 */
package com.bridelin.musiccreator.uinterface.musiccreator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.DrawUtils;
import com.bridelin.musiccreator.uinterface.callbacks.ProgressListener;

import app.AppSettings;
import app.AttrIds;
import app.MusicUtils;

/**
 * MusicEditorRuler.java - Ruler UI for markers selections and time definitions.
 */
public class MusicEditorRuler extends View {

    private final static String TAG = MusicEditorRuler.class.getSimpleName();

    /**
     * A release within this many milliseconds of the matching down counts as a tap; static, so it
     * is shared by every ruler.
     */
    private static int tapTimeout = 200;
    private Paint textPaint, backgroundPaint, linePaint, markerPaint;
    private RectF startMarkerRect, endMarkerRect; //indicators
    private ProgressListener rulerIndicatorListener;
    /**
     * 1 while a marker is being dragged, 0 otherwise.
     */
    private int dragState = 0;
    /**
     * dragTarget is 1 for the start marker and 2 for the end; positions are in the same units as
     * rulerMaxPosition, which bounds them.
     */
    private int dragTarget = 0, playbackStart, playbackEnd, rulerMaxPosition;
    private float textSize, rulerHeight, iconsWidth, leftPadding, topPadding, markerWidth, textSeparation;
    /**
     * zoomed multiplies the scale by 4 and swaps measure numbers for measure.beat labels.
     */
    private boolean zoomed = false, showPlaybackEnd = false;
    private AppSettings rulerParams;

    public MusicEditorRuler(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Style attributes must be read first because initRuler builds marker rects from
        // rulerHeight.
        readStyleAttributes(context, attrs);
        initRuler(context);
    }

    /**
     * Rebuilds the touch rects from the same offsets drawPlaybackMarkers uses, so hit tests line
     * up with the drawn markers. Example: scale 10, playbackEnd 70, rulerMaxPosition 64,
     * markerWidth 8 gives pes 700, clamped to 640, so the end rect spans 632 to 640.
     */
    private void updateMarkerRects() {
        float scale = MusicUtils.getPositionSize(this.getContext(), rulerParams.mode);
        float totalWidth;
        if (zoomed) {
            scale = scale * 4;
        }
        float pes = playbackEnd * scale;
        totalWidth = (int) (rulerMaxPosition * scale);
        if (pes > totalWidth) {
            pes = totalWidth;
        }
        // Shifts the end marker left by its own width so it stays inside the ruler's right edge.
        pes = pes - markerWidth;
        float pss = playbackStart * scale;
        startMarkerRect = new RectF(pss, 0, pss + markerWidth, rulerHeight);
        endMarkerRect = new RectF(pes, 0, pes + markerWidth, rulerHeight);
    }

    /**
     * Draw the rulers.
     *
     * @param canvas to paint the rulers.
     */
    private void drawRuler(Canvas canvas) {
        // Padding is read again on every draw so padding changes take effect without re-creating
        // the view.
        leftPadding = getPaddingLeft();
        topPadding = getPaddingTop();
        float offsetxg;
        float offsetx, offsety, step;
        float offsetBetween;
        float scale = MusicUtils.getPositionSize(this.getContext(), rulerParams.mode);
        if (zoomed) {
            scale = scale * 4;
        }
        // Pixel width of one measure.
        offsetBetween = rulerParams.getMeasureTicks() * scale;
        // The drawable height: rulerHeight minus vertical padding.
        int bandHeight = (int) rulerHeight - getPaddingTop() - getPaddingBottom();
        int totalWidth = (int) (rulerMaxPosition * scale);
        Rect textBounds = new Rect();
        // The digit height is used to centre labels: with bandHeight 40 and sw 10 the baseline is
        // 15 + 10 + topPadding.
        textPaint.getTextBounds("0", 0, 1, textBounds);
        int sw = textBounds.height();
        offsety = (bandHeight - sw) / 2 + sw + topPadding;
        offsetx = leftPadding;
        canvas.drawRect(leftPadding, topPadding, offsetx + totalWidth, topPadding + bandHeight, backgroundPaint); //background rectangle
        canvas.drawLine(leftPadding, topPadding, leftPadding + totalWidth, topPadding, linePaint); //top line
        step = 0;
        // Integer division counts only whole measures.
        int repeats = rulerMaxPosition / MusicUtils.computeMeasureTicks(rulerParams.mode, rulerParams.beatCount, rulerParams.beatDenominator);
        // One extra line closes the last measure; labels are drawn only for the first repeats
        // lines.
        for (int i = 0; i < repeats + 1; i++) {
            // The measure width is cut to whole pixels before multiplying, so the lines fall on
            // integer x values.
            offsetx = +((int) offsetBetween * i) + leftPadding;
            step = step + 1;
            int position = (int) step;
            String stepStr = position + "";
            if (i == 0) {
                offsetxg = offsetx + 2;
                canvas.drawLine(offsetxg, topPadding, offsetxg, topPadding + bandHeight, linePaint);
            } else
                canvas.drawLine(offsetx, topPadding, offsetx, topPadding + bandHeight, linePaint);
            // When zoomed, measure numbers are left out and the beat labels below take their
            // place.
            if (i < repeats && !zoomed)
                canvas.drawText(stepStr, offsetx + textSeparation, offsety, textPaint);
        }
        if (zoomed) {
            // Beat lines start at mid-band and are labelled measure.beat; with beatCount 4, i = 5
            // gives minBeat 1 and measure 2, so "2.2".
            offsetBetween = offsetBetween / rulerParams.beatCount;
            int h2 = bandHeight / 2;
            int measure = 0;
            for (int i = 0; i < repeats * rulerParams.beatCount; i++) {
                offsetx = +((int) offsetBetween * i) + leftPadding;
                int minBeat = i % rulerParams.beatCount;
                if (minBeat == 0)
                    measure = measure + 1;
                String text = measure + "." + (minBeat + 1);
                canvas.drawLine(offsetx, topPadding + h2, offsetx, topPadding + bandHeight, linePaint);//lines
                canvas.drawText(text, offsetx + textSeparation, offsety, textPaint);
            }
        }
        // Markers are drawn last so they appear on top of the tick lines.
        drawPlaybackMarkers(canvas);
    }

    /**
     * Each marker is a small bar from y 2 to 10 with a triangle below reaching three quarters of
     * rulerHeight; the end marker appears only when showPlaybackEnd is set.
     */
    private void drawPlaybackMarkers(Canvas canvas) {
        float scale, offset1, offset2;
        float margin = markerWidth; //margin
        scale = MusicUtils.getPositionSize(this.getContext(), rulerParams.mode);
        if (zoomed) {
            scale = scale * 4;
        }
        offset2 = playbackEnd * scale;
        float totalWidth = (int) (rulerMaxPosition * scale);
        if (offset2 > totalWidth) {
            offset2 = totalWidth;
        }
        offset1 = playbackStart * scale;
        offset2 = offset2 - margin;
        canvas.drawRect(offset1, 2, offset1 + margin, 10, markerPaint); //start
        DrawUtils.drawTriangle(offset1, 10, margin, (rulerHeight * 3.0f / 4.0f), 4, markerPaint, canvas);
        if (showPlaybackEnd) {
            canvas.drawRect(offset2, 2, offset2 + margin, 10, markerPaint); //end
            DrawUtils.drawTriangle(offset2, 10, margin, (rulerHeight * 3.0f / 4.0f), 5, markerPaint, canvas);
        }
    }


    private void readStyleAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by index into AttrIds.attrsMedium, each with a default used when the
        // layout leaves it unset.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.attrsMedium, 0, 0);
        try {
            textSize = a.getDimension(8, 14f);
            backgroundPaint = DrawUtils.createPaint(context, a.getInteger(0, Color.parseColor("#f0f0f0")));
            textPaint = DrawUtils.createPaint(context, a.getInteger(7, Color.BLACK));
            textPaint.setTextSize(textSize);
            linePaint = DrawUtils.createPaint(context, a.getInteger(4, Color.BLACK));
            linePaint.setStyle(Paint.Style.STROKE);
            markerPaint = DrawUtils.createPaint(context, a.getInteger(5, ContextCompat.getColor(context, R.color.purpledk)));
            rulerHeight = a.getDimension(2, getResources().getDimension(R.dimen.mu_ruler_height));
            boolean showTimes = a.getBoolean(3, false);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading throws.
            a.recycle();
        }
    }

    /**
     * The ruler starts at 16 measures long, for example 1536 when a measure is 96, with playback
     * covering all of it and the end marker hidden.
     */
    private void initRuler(Context context) {
        leftPadding = 0;
        topPadding = 0;
        iconsWidth = getResources().getDimension(R.dimen.mu_icons_width);
        dragState = 0;
        rulerParams = new AppSettings(context);
        rulerMaxPosition = rulerParams.getMeasureTicks() * 16;
        Log.d(TAG, "rulerMaxPosition " + rulerMaxPosition);
        playbackStart = 0;
        playbackEnd = rulerMaxPosition;
        showPlaybackEnd = false;
        textSeparation = getResources().getDimension(R.dimen.mu_ruler_text_separation);
        markerWidth = getResources().getDimension(R.dimen.mu_ruler_markers_width);
        updateMarkerRects();
    }

    /**
     * Returns 1 for the start marker, 2 for the end and 0 for neither; start is checked first, so
     * overlapping rects resolve to start.
     */
    private int markerAt(float x, float y) {
        if (startMarkerRect != null && startMarkerRect.contains((int) x, (int) y))
            return 1;
        if (endMarkerRect != null && endMarkerRect.contains((int) x, (int) y))
            return 2;
        return 0;
    }

    /**
     * When end is before start, both positions and both rects are swapped and the listener is told
     * about both. The result is true only for 0 <= start < end <= max, so equal start and end give
     * false without any swap. Pixel values use the base scale, without the zoom factor.
     */
    public boolean normalizePlaybackRange() {
        if (playbackEnd < playbackStart) {
            RectF prc = startMarkerRect;
            startMarkerRect = endMarkerRect;
            endMarkerRect = prc;
            int savePlayback = playbackEnd;
            playbackEnd = playbackStart;
            playbackStart = savePlayback;
            if (rulerIndicatorListener != null) {
                float scale = MusicUtils.getPositionSize(this.getContext(), rulerParams.mode);
                float playbackStartPixel = MusicUtils.scaleFloat(playbackStart, scale);
                float playbackEndPixel = MusicUtils.scaleFloat(playbackEnd, scale);
                rulerIndicatorListener.onProgress(playbackStart, playbackStartPixel, 1);
                rulerIndicatorListener.onProgress(playbackEnd, playbackEndPixel, 2);
            }
        }
        Log.d(TAG, "ps:" + playbackStart + " pe:" + playbackEnd + " pe:" + rulerMaxPosition);
        return (playbackStart >= 0) && (playbackStart < playbackEnd) && (playbackEnd <= rulerMaxPosition);
    }

    /**
     * Zooming shrinks the ruler to a single measure; an unzoomed call keeps the current maximum.
     */
    public void applyParams(AppSettings params, boolean zoomed) {
        rulerParams = params;
        this.zoomed = zoomed;
        if (zoomed) rulerMaxPosition = rulerParams.getMeasureTicks();
        invalidate();
        requestLayout();
    }

    public int getNumCompasses() {
        // Whole measures only: 1536 / 96 gives 16, and any part measure is dropped.
        return this.rulerMaxPosition / rulerParams.getMeasureTicks();
    }

    public int getPlaybackEnd() {
        return playbackEnd;
    }

    public int getPlaybackStart() {
        return playbackStart;
    }

    public float getRulerHeight() {
        return rulerHeight;
    }

    public ProgressListener getRulerIndicatorListener() {
        return rulerIndicatorListener;
    }

    public int getRulerMaxPosition() {
        return rulerMaxPosition;
    }

    /**
     * notifyListener controls only whether the listener hears of the change; the view is redrawn
     * either way.
     */
    public void updatePlaybackEnd(int end, boolean notifyListener) {
        // The value is stored as given; it is not checked against start or the maximum.
        playbackEnd = end;
        if (rulerIndicatorListener != null && notifyListener) {
            float scale = MusicUtils.getPositionSize(this.getContext(), rulerParams.mode);
            float playbackEndPixel = MusicUtils.scaleFloat(playbackEnd, scale);
            rulerIndicatorListener.onProgress(playbackEnd, playbackEndPixel, 2);
        }
        invalidate();
        requestLayout();
        updateMarkerRects();
    }

    public void updatePlaybackStart(int start, boolean notifyListener) {
        // Like updatePlaybackEnd, the value is stored unchecked and the listener gets the
        // base-scale pixel position.
        playbackStart = start;
        if (rulerIndicatorListener != null && notifyListener) {
            float scale = MusicUtils.getPositionSize(this.getContext(), rulerParams.mode);
            float playbackStartPixel = MusicUtils.scaleFloat(playbackStart, scale);
            rulerIndicatorListener.onProgress(playbackStart, playbackStartPixel, 1);
        }
        updateMarkerRects();
        invalidate();
        requestLayout();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        drawRuler(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth, desiredHeight;
        // The desired width is the ruler length in pixels plus the icon column, and only the ruler
        // part is multiplied by 4 when zoomed. Example: scale 2, max 1536 and iconsWidth 48 want
        // 3120, which an AT_MOST spec of 1080 cuts to 1080.
        float scale = MusicUtils.getPositionSize(this.getContext(), rulerParams.mode) * rulerMaxPosition;
        desiredWidth = (int) (scale + iconsWidth);
        desiredHeight = (int) rulerHeight;
        if (zoomed) desiredWidth = (int) ((scale * 4) + iconsWidth);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width, height;
        if (widthMode == MeasureSpec.EXACTLY)
            width = widthSize;
        else if (widthMode == MeasureSpec.AT_MOST)
            width = Math.min(desiredWidth, widthSize);
        else
            width = desiredWidth;
        if (heightMode == MeasureSpec.EXACTLY)
            height = heightSize;
        else if (heightMode == MeasureSpec.AT_MOST)
            height = Math.min(desiredHeight, heightSize);
        else
            height = desiredHeight;
        setMeasuredDimension(Math.max(width, getSuggestedMinimumWidth()), Math.max(height, getSuggestedMinimumHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap check runs before the ACTION_UP branch below, so a quick release first moves the
        // start marker and then ends any drag.
        long elapsedTime = event.getEventTime() - event.getDownTime();
        if (event.getAction() == MotionEvent.ACTION_UP && elapsedTime < tapTimeout) {
            float scale = MusicUtils.getPositionSize(this.getContext(), rulerParams.mode);
            if (zoomed) {
                scale = scale * 4;
            }
            float xscale = event.getX();
            int position = MusicUtils.divideToInt(xscale, scale);
            // Note that the position is compared against rulerMaxPosition.
            if (position >= 0 && position < rulerMaxPosition) {
                playbackStart = position;
                // The listener hears of the tap here only if the resulting range is valid and the
                // tapped position is still the start; a swapped range is reported by the normalizer.
                if ((rulerIndicatorListener != null) && normalizePlaybackRange() && playbackStart == position) {
                    rulerIndicatorListener.onProgress(position, event.getRawX(), 1);
                }
                updateMarkerRects();
                invalidate();
            }
        }
        // Every down is consumed so the view receives the later move and up events; over a marker,
        // the parent is also told not to intercept so it cannot take over the drag.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int dt = markerAt(event.getX(), event.getY());
            if (dt > 0) {
                dragState = 1;
                dragTarget = dt;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Drag moves do not rebuild the marker rects, so they are rebuilt here on release.
            dragState = 0;
            updateMarkerRects();
            getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && dragState == 1) {
            float scale = MusicUtils.getPositionSize(this.getContext(), rulerParams.mode);
            if (zoomed) {
                scale = scale * 4;
            }
            float xscale = event.getX();
            int position = MusicUtils.divideToInt(xscale, scale);
            // Unlike a tap, a drag may reach rulerMaxPosition itself, which lets the end marker
            // sit at the ruler's edge.
            if (position >= 0 && position <= rulerMaxPosition) {
                // A marker is not moved onto the other marker's position, which keeps start and
                // end from becoming equal.
                if (dragTarget == 1 && position != playbackEnd) {
                    playbackStart = position;
                } else if (dragTarget == 2 && position != playbackStart) {
                    playbackEnd = position;
                }
                if (playbackEnd < playbackStart) {
                    // When the markers cross, the target flips between 1 and 2 so the finger keeps
                    // holding the marker that now has its position. Example: dragging the end to
                    // 30 while start is 40 flips the target to 1; normalizing then gives start 30
                    // and end 40.
                    dragTarget = 3 - dragTarget;
                }
                if ((rulerIndicatorListener != null) && normalizePlaybackRange()) {
                    rulerIndicatorListener.onProgress(position, event.getRawX(), dragTarget);
                }
                invalidate();
            }
            return true;
        }
        // Other actions, such as cancel, are not consumed.
        return false;
    }

    /**
     * Any call to set parameters.
     *
     * @param params AppSettings parameters for the ruler.
     */
    public void setParams(AppSettings params) {
        this.applyParams(params, false);
    }

    public void setPlaybackEnd(int end) {
        updatePlaybackEnd(end, true);
    }

    public void setPlaybackStart(int start) {
        updatePlaybackStart(start, true);
    }

    public void setRulerHeight(int height) {
        rulerHeight = height;
        invalidate();
        requestLayout();
    }

    public void setRulerIndicatorListener(ProgressListener listener) {
        rulerIndicatorListener = listener;
    }

    public void setRulerMaxPosition(int maxPosition) {
        rulerMaxPosition = maxPosition;
        // Only the end is clamped to the new maximum; the start is left as it is.
        if (playbackEnd > maxPosition) {
            playbackEnd = maxPosition;
        }
        invalidate();
        requestLayout();
        updateMarkerRects();
    }

    public void setShowPlaybackEnd(boolean showPlaybackEnd) {
        this.showPlaybackEnd = showPlaybackEnd;
        // No layout request is made here, since the end marker does not change the view's size.
        invalidate();
    }

    public void setTextSize(int size) {
        // Text size sets label height and so the baseline computed in drawRuler.
        textPaint.setTextSize(size);
        invalidate();
        requestLayout();
    }
}
