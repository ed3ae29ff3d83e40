/*
 * Shows one PlayableItem as a rectangle whose measured width is its duration times the position
 * size for its mode, and whose height is squareHeight. Colors come from the item through
 * applyColors. The item then paints its own content through draw(canvas, this), reading the paints
 * and sizes this view exposes. When the view is selected for the clipboard, a ValueAnimator
 * marches the dashes of its outline. With clipboard action 3 a split divider with a draggable
 * handle appears; taps and drags in onTouchEvent move it, and splitElement splits the item at that
 * spot.
 */
package com.bridelin.musiccreator.uinterface.musiccreator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import app.AttrIds;
import app.MusicUtils;
import app.music.model.Melody;
import app.music.model.Note;
import app.music.model.PlayableItem;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.DrawUtils;

/// <summary>
///
/// Esta vista dibuja un elemento musical dentro de un recuadro, usando cualquier componente
/// que implemente la interfaz <code>CanvasDrawer</code>.
///
/// </summary>
public class MusicalSquareView extends View {
    private Paint backgroundPaint;
    private Paint dividerPaint;
    private boolean selectedForClipboard = false;
    /**
     * squareHeight sets the measured height and the divider length. The two divider widths give
     * the drawn line slant and the side of the square touch handle.
     */
    private float squareHeight, innerPaddingDiagram, splitDividerWidth, splitDividerTouchWidth, leftPadding;
    private Paint textBackgroundPaint;
    private Paint linesPaint;
    private PlayableItem musicalElement;
    private Paint selectionPaint, selectionBackgroundPaint, highlightPaint, voiceRecordingPaint, textPaint,handlePaint, miniatureSchemaPaint;
    /**
     * clipboardAction 1 fills the selected square with selectionBackgroundPaint, and 3 enables the
     * split divider; any other value fills with highlightPaint. touchDragState is 1 only while a
     * drag that began on the handle is in progress.
     */
    private int clipboardAction = 0, itemNumber, selectedPosition, touchDragState = 0;
    ValueAnimator blinkAnimator;
    private float topPadding;
    /**
     * Null until the first updateHandleBounds, which isInsideHandle checks for.
     */
    private RectF handleBounds;

    /**
     * Order matters: initAttributes must create the paints and sizes before setMusicalElement
     * colors them and computes the handle. The item must not be null, since its colors and
     * duration are read at once.
     */
    public MusicalSquareView(Context context, PlayableItem item) {
        super(context);
        initAttributes(context, null);
        resetPaddings();
        setMusicalElement(item);
    }

    /**
     * The strong color serves both the fill and the text. The line color serves both the outline
     * and the dashed selection border.
     */
    private void applyColors(int strongColor, int paleColor, int lineColor) {
        textPaint.setColor(strongColor);
        linesPaint.setColor(lineColor);
        selectionPaint.setColor(lineColor);
        backgroundPaint.setColor(strongColor);
        highlightPaint.setColor(paleColor);

        invalidate();
        requestLayout();
    }

    /**
     * Milliseconds between down and up below which an ACTION_UP counts as a tap.
     */
    private static int clickTimeout = 200;

    /**
     * Returns null when no element is set. Otherwise the copy wraps a clone of the element but
     * keeps this view's current colors, including any set later through setBackgroundColor.
     */
    @Override
    public MusicalSquareView clone()
    {
        MusicalSquareView clon = null;
        if (musicalElement != null)
        {
            clon = new MusicalSquareView(getContext(), musicalElement);
            // Replaces the shared element passed to the constructor, so edits to the copy do not
            // touch this view's item.
            clon.setMusicalElement(musicalElement.clone());
            clon.applyColors(backgroundPaint.getColor(), highlightPaint.getColor(), linesPaint.getColor());
        }

        return clon;
    }

    private void drawContent(Canvas canvas) {
        // Refreshed on every draw so drawSplitDivider and the element's own drawing use the
        // current padding.
        leftPadding = getPaddingLeft();
        topPadding = getPaddingTop();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        if (selectedForClipboard) {
            if(clipboardAction==1){
                canvas.drawRect(leftPadding, topPadding,leftPadding + width,topPadding + height, selectionBackgroundPaint);
            }else {
                canvas.drawRect(leftPadding, topPadding,leftPadding + width,topPadding + height,highlightPaint);
            }
            canvas.drawRect(leftPadding, topPadding, leftPadding + width,topPadding + height, selectionPaint);

            if(clipboardAction==3){
                drawSplitDivider(canvas);
            }
        } else {
            //Draw rectangle form
            canvas.drawRect(leftPadding, topPadding, leftPadding + width, topPadding + height, backgroundPaint);//square
            canvas.drawRect(leftPadding, topPadding, leftPadding + width, topPadding + height, linesPaint);//square
        }
        //Dibuja los elemntos musicales
        if (musicalElement != null) {
            musicalElement.draw(canvas,this);
        }

        // The divider is drawn again after the element so that it and its handle stay on top of
        // the element's content.
        if (selectedForClipboard) {
            if(clipboardAction==3){
                drawSplitDivider(canvas);
            }
        }
    }
    private void drawSplitDivider(Canvas canvas) {
        float positionSize = MusicUtils.getPositionSize(getContext(), musicalElement.getMode());
        // Example: selectedPosition 3 with a position size of 20 and no left padding puts the
        // divider at x 60.
        float left = (selectedPosition * positionSize) + leftPadding;
        canvas.drawLine(
                left - (splitDividerWidth / 2f), topPadding,
                left + (splitDividerWidth / 2f), topPadding + squareHeight,
                dividerPaint
        );
        // The handle is two triangles, one in each half of handleBounds.
        DrawUtils.drawTriangle(handleBounds.left, handleBounds.top,
                handleBounds.width() / 2, handleBounds.height(), 3,
                handlePaint, canvas);
        DrawUtils.drawTriangle(handleBounds.left + handleBounds.width() / 2, handleBounds.top,
                handleBounds.width() / 2, handleBounds.height(), 1,
                handlePaint, canvas);
    }

    /// <summary>
    ///
    /// draw label text in the square
    ///
    /// </summary>
    public void drawLabel(Canvas canvas, String title) {
        // The label box starts mu_square_padding inside the padded corner. Its width is the larger
        // of text width plus twice the text padding and the minimum width. Its height is the text
        // height plus twice the padding. Example: text 30 by 10, padding 4 and minimum 50 give a
        // 50 by 18 box. The text starts 10 px in, and its baseline sits 4 px above the box bottom.
        this.leftPadding = this.getPaddingLeft();
        this.topPadding = this.getPaddingTop();
        Rect textBounds = new Rect();
        textPaint.getTextBounds(title, 0, title.length(), textBounds);
        int height = textBounds.height();
        int width = textBounds.width();

        int paddingSquare = (int) getResources().getDimension(R.dimen.mu_square_padding);
        int paddinRect = (int) getResources().getDimension(R.dimen.mu_text_square_padding);
        int paddingBothSides = 2 * paddinRect;

        int minWidth = (int) getResources().getDimension(R.dimen.mu_text_square_min_width);
        width = Math.max(width + paddingBothSides, minWidth);

        int rectWidth = width;
        int rectHeight = height + paddingBothSides;

        float l = leftPadding + paddingSquare;
        float t = topPadding + paddingSquare;
        float r = l + rectWidth;
        float b = t + rectHeight;

        canvas.drawRect(l, t, r, b, textBackgroundPaint);
        canvas.drawRect(l, t, r, b, linesPaint);

        float lAligned = l + (((float) rectWidth - textBounds.width()) / 2f);
        float bAligned = b - (((float) rectHeight - textBounds.height()) / 2f);
        canvas.drawText(title, lAligned, bAligned, textPaint);
    }

    /// <summary>
    ///
    /// Read the styled attributes and create the paints and sizes of the square
    ///
    /// </summary>
    private void initAttributes(Context context, AttributeSet attrs) {
        // With a null AttributeSet, as the constructor passes, every lookup falls back to its
        // resource default. The indices refer to entries of AttrIds.attrsLarge.
        final TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.attrsLarge, 0, 0);
        try {
            float textSize = ta.getDimension(9, getResources().getDimension(R.dimen.mu_square_text_size));

            //paints
            textBackgroundPaint=DrawUtils.createPaint(context,ta.getInteger(5, ContextCompat.getColor(context, R.color.numberSquareColor)));
            //background paint
            backgroundPaint = DrawUtils.createPaint(context, ta.getInteger(0, ContextCompat.getColor(context, R.color.squareColor)));

            dividerPaint = DrawUtils.createPaint(context, ContextCompat.getColor(context, R.color.reddark));
            dividerPaint.setStyle(Paint.Style.STROKE);
            dividerPaint.setStrokeWidth(DrawUtils.accentWidth);
            dividerPaint.setPathEffect(new DashPathEffect(new float[] {10.0f, 20.0f}, 0.0f));

            handlePaint = DrawUtils.createPaint(context, ContextCompat.getColor(context, R.color.reddark));

            highlightPaint= DrawUtils.createPaint(context, ContextCompat.getColor(context, R.color.graysemitrans));

            selectionBackgroundPaint = DrawUtils.createPaint(context, ContextCompat.getColor(context, R.color.graysemitrans));

            miniatureSchemaPaint=DrawUtils.createPaint(context,Color.WHITE);

            voiceRecordingPaint= DrawUtils.createPaint(context, Color.WHITE);
            voiceRecordingPaint.setStyle(Paint.Style.STROKE);
            voiceRecordingPaint.setStrokeWidth(getResources().getDimension(R.dimen.sr_wave_form_stroke));

            textPaint = DrawUtils.createPaint(context, ta.getInteger(8, ContextCompat.getColor(context, R.color.blacktxt)));
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));


            //outline paint
            linesPaint = DrawUtils.createPaint(context, ta.getInteger(4, ContextCompat.getColor(context, R.color.squareColor)));
            linesPaint.setStyle(Paint.Style.STROKE);

            selectionPaint = DrawUtils.createPaint(context, Color.BLACK);
            selectionPaint.setStyle(Paint.Style.STROKE);
            selectionPaint.setPathEffect(new DashPathEffect(new float[] {10.0f, 20.0f}, 0.0f));


            //numbers
            itemNumber = ta.getInteger(3, 1);
            this.squareHeight = ta.getDimension(1, getResources().getDimension(R.dimen.mu_row_height));
            this.innerPaddingDiagram= ta.getDimension(6, getResources().getDimension(R.dimen.mu_square_padding_diagram));
            splitDividerWidth = getResources().getDimension(R.dimen.mu_split_divisor_width);
            splitDividerTouchWidth = getResources().getDimension(R.dimen.mu_split_divisor_touch_width);


            ta.getBoolean(2, false);

        } finally {
            // Recycling in finally returns the TypedArray even if a lookup throws.
            ta.recycle();
        }

    }

    private boolean isInsideHandle(float x, float y) {
        // Coordinates are cut to int before the test, so fractions of a pixel are dropped.
        return handleBounds != null && handleBounds.contains((int) x, (int) y);
    }

    /// <summary>
    ///
    /// reset padding values
    ///
    /// </summary>
    private void resetPaddings() {
        leftPadding = 0;
        topPadding = 0;
    }


    /// <summary>
    ///
    /// Creates a selection animation
    ///
    /// </summary>
    public void startSelectionAnimation() {
        // The phase runs over 35 px, which equals one 15 + 20 dash period. Each restart therefore
        // lines up with the previous frame, and the dashes appear to march without a jump.
        blinkAnimator = ValueAnimator.ofInt(0, 35);
        blinkAnimator.setDuration(500);
        blinkAnimator.setInterpolator(new LinearInterpolator());
        blinkAnimator.setRepeatMode(ValueAnimator.RESTART);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int val = (int) animator.getAnimatedValue();
                selectionPaint.setPathEffect(
                        new DashPathEffect(new float[]{15, 20}, -val));
                invalidate();
            }
        });
        // Each call builds a new animator and keeps only the newest in blinkAnimator.
        blinkAnimator.start();
    }

    /// <summary>
    ///
    /// Split an element
    ///
    /// </summary>
    public PlayableItem splitElement(Context context) {
        // Returns null unless the divider lies strictly inside the element. Example: a duration of
        // 8 allows a selectedPosition of 1 through 7.
        PlayableItem item = null;
        if((selectedPosition > 0) && (selectedPosition < musicalElement.getDuration()))
        {
            float positionSize = MusicUtils.getPositionSize(getContext(), musicalElement.getMode());
            // splitAt returns the second part; this view's own width is then rebuilt from
            // the element's duration, which is read after the split.
            item = musicalElement.splitAt(context, selectedPosition);
            ViewGroup.LayoutParams params = getLayoutParams();
            // Example: if the element reads a duration of 3 after the split and the position size
            // is 20, the width becomes 60 px.
            params.width = (int) (positionSize *  musicalElement.getDuration());
            requestLayout();
        }
        return item;
    }

    public int getBackgroundColor() {
        return backgroundPaint.getColor();
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public int getClipboardAction() {
        return clipboardAction;
    }


    public int getElementEndPosition(){
        return musicalElement.getEnd();
    }

    public int getElementPosition(){

        return  musicalElement.getChannelPosition();

    }
    public float getInnerPaddingDiagram() {
        return innerPaddingDiagram;
    }

    public int getItemNumber() {
        return itemNumber;
    }

    public int getLinesColor() {
        return linesPaint.getColor();
    }

    public Paint getLinesPaint() {
        return linesPaint;
    }

    public Paint getMiniatureSchemaPaint() {
        return miniatureSchemaPaint;
    }

    public PlayableItem getMusicalElement() {
        return musicalElement;
    }

    public int getSizeInPositions() {
        return musicalElement.getDuration();
    }


    public float getSquareHeight() {
        return squareHeight;
    }
    public int getTextColor() {
        return textPaint.getColor();
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }

    public Paint getVoiceRecordingPaint() {
        return voiceRecordingPaint;
    }
    /**
     * Only a Melody can be transposed; a null element or any other type raises an Exception.
     */
    public void transposeTo(Context context, Note note) throws Exception {
        if(musicalElement==null||!(musicalElement instanceof Melody) ){
            throw new Exception("Este elemento musical no es una instancia de melody");
        }
        ((Melody) musicalElement).transposeTo(context,note);
        invalidate();
        requestLayout();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    /**
     * Example: a position size of 20 and a duration of 8 want 160 px; an AT_MOST spec of 100 cuts
     * this to 100, and EXACTLY uses the given size as is.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    //This calculate the size
    int desiredWidth = (int) (MusicUtils.getPositionSize(getContext(), musicalElement.getMode()) * musicalElement.getDuration());
    int desiredHeight = (int) (squareHeight);
    int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
    int width;
    int height;
    if (widthMode == View.MeasureSpec.EXACTLY) {
        //Must be this size
        width = widthSize;
    } else if (widthMode == View.MeasureSpec.AT_MOST) {

        //Can't be bigger than...
        width = Math.min(desiredWidth, widthSize);
    } else {
        //Be whatever you want
        width = desiredWidth;
    }

    //Measure Height
    if (heightMode == View.MeasureSpec.EXACTLY) {

        //Must be this size
        height = heightSize;
    } else if (heightMode == View.MeasureSpec.AT_MOST) {

        //Can't be bigger than...
        height = Math.min(desiredHeight, heightSize);
    } else {

        //Be whatever you want
        height = desiredHeight;
    }

    //MUST CALL THIS
    setMeasuredDimension(
            Math.max(width, getSuggestedMinimumWidth()),
            Math.max(height, getSuggestedMinimumHeight()));
    }

    /**
     * Touch handling applies only while the view is selected with action 3; all other cases go to
     * the View default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (selectedForClipboard && clipboardAction==3) {
            long touchDuration = event.getEventTime() - event.getDownTime();
            // A quick tap moves the divider to the tapped position. Because this case has no
            // return, the ACTION_UP branch below also runs and ends any drag.
            if (event.getAction() == MotionEvent.ACTION_UP && touchDuration < clickTimeout) {
                float positionSize = MusicUtils.getPositionSize(getContext(), musicalElement.getMode());
                int pos = MusicUtils.divideToInt(event.getX(), positionSize);
                // Positions 0 and the duration are refused, so the divider never sits on an edge,
                // which splitElement also requires.
                if (pos > 0 && pos < musicalElement.getDuration()) {
                    selectedPosition = pos;
                    updateHandleBounds();
                    invalidate();
                }
            }

            // Down is always consumed so that the later MOVE and UP events arrive. The parent may
            // not intercept only when the touch starts on the handle.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isInsideHandle(event.getX(), event.getY()))
                {
                    touchDragState = 1;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                touchDragState = 0;
                updateHandleBounds();
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE && touchDragState == 1) {
                float positionSize = MusicUtils.getPositionSize(getContext(), musicalElement.getMode());
                int pos = MusicUtils.divideToInt(event.getX(), positionSize);
                if (pos > 0 && pos < musicalElement.getDuration()) {
                    selectedPosition = pos;
                    updateHandleBounds();
                    invalidate();
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public void setInnerPaddingDiagram(float innerPaddingDiagram) {
        this.innerPaddingDiagram = innerPaddingDiagram;
    }

    public void setItemNumber(int value) {
        itemNumber = value;
        invalidate();
        requestLayout();
    }

    public void setLinesColor(int color) {
        linesPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    /**
     * Also resets the divider to the middle, e.g. duration 7 gives selectedPosition 3 by integer
     * division. A null item fails on the first color read.
     */
    public void setMusicalElement(PlayableItem musicalElement) {
        this.musicalElement = musicalElement;
        applyColors(
                musicalElement.getStrongColor(getContext()),
                musicalElement.getPaleColor(getContext()),
                musicalElement.getSolidColor(getContext())
        );
        selectedPosition = musicalElement.getDuration() / 2;
        updateHandleBounds();
        invalidate();
        requestLayout();
    }

    /**
     * Turning the selection off ends the animator but does not invalidate. The square redraws
     * unselected on its next invalidate.
     */
    public void setSelectedForClipboard(boolean value) {
        selectedForClipboard = value;
        if (value) {
            startSelectionAnimation();
        } else {
            if (blinkAnimator != null) {
                if (blinkAnimator.isStarted() && blinkAnimator.isRunning()) {
                    blinkAnimator.end();
                }
            }
        }
    }
    public void setSelectedForClipboardAction(int action) {
        clipboardAction = action;
    }

    /// <summary>
    ///
    /// set the square height
    ///
    /// </summary>
    public void setSquareHeight(float squareHeight) {
        // The handle keeps its old vertical center until the next updateHandleBounds.
        this.squareHeight = squareHeight;

        invalidate();
        requestLayout();
    }
    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        invalidate();
        requestLayout();
    }
    //set the elmentent handlebounts
    private void updateHandleBounds() {
        // Builds a square of side splitDividerTouchWidth centered on the divider at half the
        // square height, measured from x 0 like the touch x. Example: position 4, size 20, side
        // 40, height 100 give left 60, top 30, right 100, bottom 70.
        float positionSize = MusicUtils.getPositionSize(getContext(), musicalElement.getMode());
        float left = (selectedPosition * positionSize) - splitDividerTouchWidth / 2f, top = (squareHeight / 2f) - splitDividerTouchWidth / 2f;
        handleBounds = new RectF(left, top, left + splitDividerTouchWidth, top + splitDividerTouchWidth);
    }


}
