/*
 * Draws and handles one toggleable grid cell. Its on/off state is kept in the active flag, and the
 * enabled flag gates all input. Every touch goes through a GestureDetectorCompat. A tap while
 * enabled flips active, redraws and only then notifies the RhythmNoteListener, so the listener
 * already sees the new state. A long press is forwarded only when the cell is both enabled and
 * active. The caller supplies the listener and the RhythmInstrument whose volume is printed on an
 * active cell; drawing and toggling work without either.
 */
package com.bridelin.musiccreator.uinterface.rhythmcreator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import app.AppSettings;
import app.MusicUtils;
import app.music.model.Instrument;
import app.music.model.PlayableItem;
import app.music.model.RhythmInstrument;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.DrawUtils;

/**
 * One cell of the rhythm grid: a tick of one instrument row. A tap toggles it on or off, a long
 * press on an active cell asks for its volume. Cells are one ruler step wide (the rhythm ruler is
 * zoomed four times) and one icon row high.
 */
public class RhythmNoteView extends View {
    private RhythmNoteListener notePressedListener;
    private GestureDetectorCompat gestureDetector;
    private Instrument instrument;
    private RhythmInstrument rhythmInstrument;
    private boolean active;
    private boolean enabled;
    private float cellWidth, cellHeight;
    private Paint fillPaint, disabledFillPaint, borderPaint, activePaint, textPaint;

    public RhythmNoteView(Context context) {
        super(context);
        // The width is computed once, from the mode AppSettings holds at construction, so a later
        // change of mode does not resize a cell that already exists.
        cellWidth = 4 * MusicUtils.getPositionSize(context, new AppSettings(context).mode);
        cellHeight = getResources().getDimension(R.dimen.rc_icons_height);
        fillPaint = DrawUtils.createPaint(context, ContextCompat.getColor(context, R.color.white));
        disabledFillPaint = DrawUtils.createPaint(context, ContextCompat.getColor(context, R.color.disabled));
        borderPaint = DrawUtils.createPaint(context, ContextCompat.getColor(context, R.color.graybuttons));
        borderPaint.setStyle(Paint.Style.STROKE);
        activePaint = DrawUtils.createPaint(context, PlayableItem.solidColorFor(context, 3));
        textPaint = DrawUtils.createPaint(context, Color.WHITE);
        textPaint.setTextSize(getResources().getDimension(R.dimen.mc_key_notes_text_volume_size));
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (enabled && active && notePressedListener != null)
                    notePressedListener.onNoteLongPressed(RhythmNoteView.this);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (enabled) {
                    active = !active;
                    invalidate();
                    if (notePressedListener != null)
                        notePressedListener.onNoteClicked(RhythmNoteView.this);
                }
                // The tap is consumed even while the cell is disabled, so a disabled cell still
                // swallows it instead of passing it on.
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes the detector report the down event as handled, so
                // this view keeps receiving the gesture; without it no up event would arrive and a
                // tap would never be detected.
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangles are inset one pixel so the stroke border stays inside the view; a 100x60
        // cell is drawn from (1,1) to (99,59).
        float right = getWidth() - 1, bottom = getHeight() - 1;
        canvas.drawRect(1, 1, right, bottom, enabled ? fillPaint : disabledFillPaint);
        if (active) {
            // The active fill is inset three more pixels on each side, which leaves a ring of the
            // base fill between it and the border.
            canvas.drawRect(4, 4, right - 3, bottom - 3, activePaint);
            if (rhythmInstrument != null) {
                // The volume is scaled by 100 and truncated to a whole percent: 0.756 prints as
                // 75%.
                canvas.drawText((int) (rhythmInstrument.getVolume() * 100) + "%", 8,
                        bottom - 8, textPaint);
            }
        }
        // The border is drawn last so the fills never cover it.
        canvas.drawRect(1, 1, right, bottom, borderPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize lets an EXACTLY spec override the cell size, caps it under AT_MOST and keeps
        // it under UNSPECIFIED.
        setMeasuredDimension(resolveSize((int) cellWidth, widthMeasureSpec), resolveSize((int) cellHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector, whose result (true on down, because of onDown) keeps
        // the gesture coming to this view.
        return gestureDetector.onTouchEvent(event);
    }

    public RhythmInstrument getRhythmInstrument() {
        return rhythmInstrument;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isEnabled() {
        // Returns this class's own field, which starts false, so a new cell ignores taps until
        // setEnabled(true) is called.
        return enabled;
    }

    public void setActive(boolean active) {
        // Unlike a tap, setting the state from outside does not notify the listener.
        this.active = active;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidate();
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public void setNotePressedListener(RhythmNoteListener listener) {
        notePressedListener = listener;
    }

    public void setRhythmInstrument(RhythmInstrument rhythmInstrument) {
        // Only onDraw reads this; no redraw is requested here, so the label changes on the next
        // invalidate.
        this.rhythmInstrument = rhythmInstrument;
    }
}
