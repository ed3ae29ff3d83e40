/*
 * Draws one cell of a melody grid as a bordered rectangle. When the cell is active, it also shows
 * the note name, the volume as a percentage and a handle line near the right edge. Taps toggle the
 * active state, and long presses on an enabled, active cell are reported through
 * NotePressedListener. A touch that starts on the right-hand handle of an active cell becomes a
 * horizontal drag that reports a new size in units, capped at 8. The width is the note size times
 * a unit width, and setSize keeps that width, the GridLayout column span and the handle bounds in
 * step.
 */
package com.bridelin.musiccreator.uinterface.piano;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import app.AppSettings;
import app.AttrIds;
import app.music.model.MelodyNote;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.DrawUtils;

public class MelodyNoteView extends View {
    private static final String logTag=MelodyNoteView.class.getSimpleName();
    private NotePressedListener notePressedListener;
    private GestureDetectorCompat gestureDetector;

    /**
     * Touch area of the expand handle: a strip as wide as the drag-expand dimension at the right
     * edge of the note, covering its full height. It is rebuilt by updateExpandButtonBounds
     * whenever noteWidth changes.
     */
    private RectF expandButtonBounds;
    private MelodyNote note;
    /**
     * Set to unitWidth at load and to size times unitWidth by setSize.
     */
    private float noteWidth=0;
    private float unitWidth=0; //width of a single size unit
    private float noteHeight=0;
    private int actionStatus = 0; //0: Nothing, 1: Expand drag in progress
    private int pianoKeyId;
    private float textSize;
    private Paint textPaint;
    private Paint volumePaint;
    private Paint gridLinePaint;
    private Paint activeFillPaint;
    private Paint disabledFillPaint;
    private Paint borderPaint;
    private Paint activeNotePaint;
    private Paint gradientPaint;
    //properties:
    private boolean active;
    private boolean enabled;
    private boolean compact=false;

    /**
     * The only constructor passes no attribute set, so no layout XML values reach loadAttributes.
     * The gesture detector is built after the paints.
     */
    public MelodyNoteView(Context context) {
        super(context);
        loadAttributes(context,null);
        setupGestureDetector();
    }
    private void updateExpandButtonBounds(){
        float buttonWidth= getResources().getDimension(R.dimen.mc_key_notes_drag_expand_action_size);
        expandButtonBounds=new RectF(noteWidth-buttonWidth,0,noteWidth,noteHeight);
    }

    /**
     * Paints the cell inside its padding. The fill colour depends on enabled and the border is
     * always drawn. Note details are drawn only when a note is set and the cell is active.
     */
    private void drawNote(Canvas canvas){
        float top = getPaddingTop();
        float left = getPaddingLeft();
        float width = noteWidth - getPaddingLeft() - getPaddingRight();
        float height = noteHeight - getPaddingTop() - getPaddingBottom();

        if(enabled){
            canvas.drawRect(left,top,left + width, top+height,activeFillPaint);
        }else{
            canvas.drawRect(left,top,left + width, top+height,disabledFillPaint);
        }
        canvas.drawRect(left,top,left + width, top+height,borderPaint);
        if(note!=null && active){
            float notePadding = getResources().getDimension(R.dimen.mc_key_notes_sub_space);
            Rect r=new Rect();
            textPaint.getTextBounds(note.getDisplayName(),0,note.getDisplayName().length(),r);
            int textHeight=r.height();
            int textWidth=r.width();
            // The baseline sits a fifth of the height below the top plus the measured text height,
            // and the text is centred horizontally by its measured width. For example, top 0,
            // height 100 and text height 12 give a baseline at 32.
            float textY=top+height/5+textHeight;
            float textX=left + (width -textWidth)/2;
            // Large screens (compact true) get a corner radius of 8 instead of 20.
            float radius=compact?8:20;
            canvas.drawRoundRect(left+notePadding, top+notePadding, left + width-notePadding, top+height-notePadding,
                    radius,radius, activeNotePaint);
            canvas.drawText(note.getNameForIndex(true,0),textX,textY,textPaint);
            //Draw Volume
            float infoPaddingScreen = getResources().getDimension(R.dimen.mc_key_notes_padding);
            // Volume is shown as a whole percentage, truncated so that 0.756 becomes 75%, and
            // drawn at the bottom left, inset by the info padding.
            canvas.drawText((int) (note.getVolume() * 100.0) + "%", infoPaddingScreen
                    ,height - infoPaddingScreen,volumePaint);
            //action draw
            canvas.drawLine(noteWidth - infoPaddingScreen,infoPaddingScreen,noteWidth - infoPaddingScreen,noteHeight - infoPaddingScreen,gridLinePaint);
        }

    }
    /**
     * Reads colours and sizes from the typed array, falling back to resource defaults, then builds
     * the paints and sets the starting width. The array is recycled in finally even if a lookup
     * throws.
     */
    private void loadAttributes(Context context, AttributeSet attrs){;
        TypedArray a=context.obtainStyledAttributes(attrs, AttrIds.attrsExtended,0,0);
        AppSettings appSettings=new AppSettings(context);
        try {
            textSize=a.getDimension(/*MelodyNoteView_textSize*/8,getResources().getDimension(R.dimen.mc_key_notes_text_size));
            // The cast requires the view to be created with an Activity context.
            compact=DrawUtils.isLargeScreen((Activity) context);
            activeFillPaint = DrawUtils.createPaint(context,a.getInteger(/*MelodyNoteView_activeFillColor*/0, ContextCompat.getColor(getContext(),R.color.white)));
            textPaint = DrawUtils.createPaint(context,a.getInteger(/*MelodyNoteView_activeTextColor*/7, Color.BLACK));
            textPaint.setTextSize(textSize);
            volumePaint=DrawUtils.createPaint(context,ContextCompat.getColor(getContext(),R.color.white));
            volumePaint.setTextSize(getResources().getDimension(R.dimen.mc_key_notes_text_volume_size));
            borderPaint = DrawUtils.createPaint(context,a.getInteger(/*MelodyNoteView_borderColor*/5,ContextCompat.getColor(getContext(),R.color.graybuttons)));
            borderPaint.setStyle(Paint.Style.STROKE);
            gridLinePaint = DrawUtils.createPaint(context,a.getInteger(/*MelodyNoteView_gridLineColor*/2,ContextCompat.getColor(getContext(),R.color.white)));
            gridLinePaint.setStyle(Paint.Style.STROKE);
            gradientPaint = DrawUtils.createPaint(context,a.getInteger(/*MelodyNoteView_borderColor*/5,ContextCompat.getColor(getContext(),R.color.purpledark)));
            gradientPaint.setStyle(Paint.Style.STROKE);

            LinearGradient test = new LinearGradient(0.f, 0.f, 0.f, 90f, ContextCompat.getColor(getContext(),R.color.blue), ContextCompat.getColor(getContext(),R.color.purpledark), Shader.TileMode.CLAMP);
            gradientPaint.setShader(test);
            disabledFillPaint = DrawUtils.createPaint(context,a.getInteger(/*MelodyNoteView_disabledFillColor*/1,ContextCompat.getColor(getContext(),R.color.disabled)));
            activeNotePaint = DrawUtils.createPaint(context,a.getInteger(/*MelodyNoteView_pianoKeyColor*/6,ContextCompat.getColor(getContext(),R.color.purple)));
            noteHeight=a.getDimension(/*MelodyNoteView_noteHeight*/3,getResources().getDimension(R.dimen.mc_key_notes_height));
            unitWidth=a.getDimension(/*MelodyNoteView_noteWidth*/9,getResources().getDimension(R.dimen.mc_key_notes_width));
            // Scales the base width by 4 divided by the app's mode setting. For example, a base of
            // 40 px with mode 8 gives 20 px per unit.
            unitWidth=unitWidth*4/appSettings.mode;
            // A fresh view starts one unit wide until setSize widens it.
            noteWidth=unitWidth;
            updateExpandButtonBounds();
        }finally {
            a.recycle();
        }
    }
    /**
     * Resets the drag state and clears the note, then builds the detector that turns raw touches
     * into taps and long presses.
     */
    private void setupGestureDetector(){
        actionStatus =0;
        note=null;
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // A long press is ignored while an expand drag is running.
                if(actionStatus!=1){
                    triggerLongPress();
                }
                super.onLongPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                toggleActive();
                return super.onSingleTapUp(e);
            }

            // Returning true claims the gesture, so the detector goes on to report taps and long
            // presses.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
    }
    public boolean isActive() {
        return active;
    }
    /**
     * Only enabled cells toggle. The listener is called after the flag flips, so it sees the new
     * state. The log line reads the note, so a note must be set before the cell is tapped.
     */
    public void toggleActive(){
        if(this.enabled) {
            this.active = !active;
            if (notePressedListener != null) {
                notePressedListener.onNoteTapped(this);
            }
            Log.d(logTag,note.getNameForIndex(true,0) + " active:" + this.active + " position: " + note.getPosition());
            invalidate();
        }
    }

    public int getActionStatus() {
        return actionStatus;
    }

    public MelodyNote getNote() {
        return note;
    }

    public NotePressedListener getNotePressedListener() {
        return notePressedListener;
    }

    public int getPianoKeyId() {
        return pianoKeyId;
    }

    /**
     * Defaults to 1 when no note is set, which keeps the per-unit width in onTouchEvent defined.
     */
    public int getSize() {
        if(note!=null)
            return note.getSize();
        else
            return 1;
    }


    /**
     * Long presses are reported only for cells that are both enabled and active.
     */
    public void triggerLongPress(){
        if(this.enabled && this.active) {
            if (notePressedListener != null)
                notePressedListener.onNoteLongPressed(this);
        }
    }
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawNote(canvas);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // See if width and/or height are constrained
        int widthConstraint = (int)noteWidth;
        int heightConstraint = (int)noteHeight;
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // For example, a 60 px note measured under AT_MOST 40 gets 40, while UNSPECIFIED keeps 60.
        if (widthMode == MeasureSpec.EXACTLY)
            widthConstraint = widthSize; // Must be this size
        else if (widthMode == MeasureSpec.AT_MOST)
            widthConstraint = Math.min(widthConstraint, widthSize); // Can't be bigger than...

        if (heightMode == MeasureSpec.EXACTLY)
            heightConstraint = heightSize; // Must be this size
        else if (heightMode == MeasureSpec.AT_MOST)
            heightConstraint = Math.min(heightConstraint, heightSize); // Can't be bigger than...

        // Finally, calculate best dimensions
        int desiredWidth = widthConstraint;
        int desiredHeight = heightConstraint;

        //Call this method last!!
        setMeasuredDimension(Math.max(desiredWidth,getSuggestedMinimumWidth()), Math.max(desiredHeight,getSuggestedMinimumHeight()));
    }
    /**
     * X position where the expand drag began, compared against later move events.
     */
    float touchStartX=0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int oldActionStatus = actionStatus;
        // A press starts an expand drag only on an active cell and only inside the handle strip.
        // The parent is told not to intercept, so a scrolling container does not take over the
        // horizontal drag.
        if(event.getAction()==MotionEvent.ACTION_DOWN && isActive() && expandButtonBounds.contains(event.getX(),event.getY())){
            Log.d(logTag,"click on button expand");
            actionStatus =1;
            touchStartX=event.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Lifting the finger ends any drag and hands touch handling back to the parent.
        if(event.getAction()==MotionEvent.ACTION_UP){
            actionStatus =0;
            updateExpandButtonBounds();
            getParent().requestDisallowInterceptTouchEvent(false);
        }else if(event.getAction()==MotionEvent.ACTION_MOVE && actionStatus ==1){
            double noteUnitWidth=noteWidth/getSize();
            if(event.getX()>touchStartX + noteUnitWidth/2 || event.getX() < noteWidth - noteUnitWidth/2){
                // Turns the distance from the current right edge into a size, counting each half
                // unit of travel as one step. With noteWidth 60 and size 3, one unit is 20, so a
                // touch at x 100 gives 40*2/20 + 3 = 7. The result is capped at 8, and only
                // positive sizes reach the listener, which must be set.
                int size=(int)((event.getX()-noteWidth)*2 / noteUnitWidth) + getSize();
                size=Math.min(size,8);
                if(size>0)
                    notePressedListener.onNoteResized(this,size);
            }
            // Move events during a drag are consumed here and never reach the gesture detector.
            return true;
        }
        // When this event started or ended a drag it is consumed, so the detector does not also
        // read it as a tap that would toggle the cell.
        if (oldActionStatus != actionStatus){
            //state changed
            return true;
        }else {
            return gestureDetector.onTouchEvent(event);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
        requestLayout();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidate();
        requestLayout();
    }

    /**
     * Only sizes above 1 resize the view; a size of 1 leaves the current width as it is.
     */
    public void setNote(MelodyNote note) {
        this.note = note;
        if(note!=null && note.getSize()>1){
            setSize(this.note.getSize());
        }
    }

    public void setNotePressedListener(NotePressedListener notePressedListener) {
        this.notePressedListener = notePressedListener;
    }

    public void setNotesActiveColor(int color) {
        this.activeNotePaint.setColor(color);
    }

    public void setPianoKeyId(int pianoKeyId) {
        this.pianoKeyId = pianoKeyId;
    }

    /**
     * Any layout params set on the view must be GridLayout ones: the column span becomes size
     * cells, the note stores the size and the width becomes size units, so 3 units of 20 px give
     * 60 px. Without layout params, the width and handle still update, but no redraw is requested.
     */
    public void setSize(int size) {
        if (note != null) {
            GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) getLayoutParams();
            if (layoutParams != null) {
                GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED,size);
                layoutParams.columnSpec = columnSpec;
                setLayoutParams(layoutParams);
            }
            note.setSize(size);
            this.noteWidth = note.getSize() * unitWidth;
            updateExpandButtonBounds();
            if (layoutParams != null) {
                invalidate();
                requestLayout();
            }
        }
    }

    /**
     * Replaces the text size read at load, then redraws and relays out the view.
     */
    public void setTextSize(int textSize){
        this.textPaint.setTextSize(textSize);
        invalidate();
        requestLayout();
    }
}
