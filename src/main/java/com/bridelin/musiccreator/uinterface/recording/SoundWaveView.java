/*
 * Draws an audio waveform as a single white Path. startWave clears the path and fixes the vertical
 * centre. setSamples redraws a whole recording across parentWidth pixels, and appendSamples adds
 * each live chunk as a short segment on the right, shifting the path left once it nears the right
 * edge. drawnOffset carries the next x position between append calls, so startWave must run before
 * the first append.
 */
package com.bridelin.musiccreator.uinterface.recording;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.DrawUtils;

public class SoundWaveView extends View {
    
    private Paint waveLinePaint;

    private Path wavePath;
    private Paint waveFramePaint;
    private Paint dashedPaint;


    /**
     * Fraction of parentWidth that each appended chunk occupies; a width of 1080 gives 2.16 pixels
     * per chunk.
     */
    public static float scaleFactor = 0.002f;

    float defaultSize;
    float initialWidth;
    float centerY;

    /**
     * x position where the next appended segment starts; startWave sets it and appendSamples
     * advances it.
     */
    int drawnOffset = 0;
    /**
     * Drawing width, starting from the wave form dimension until setParentWidth replaces it.
     */
    float parentWidth;


    public SoundWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {

        wavePath = new Path();
        DrawUtils.createPaint(context, ContextCompat.getColor(context, R.color.squareColor));
        DrawUtils.createPaint(context, ContextCompat.getColor(context, R.color.graysemitrans));

        waveLinePaint = DrawUtils.createPaint(context, Color.WHITE);
        waveLinePaint.setStyle(Paint.Style.STROKE);
        waveLinePaint.setStrokeWidth(getResources().getDimension(R.dimen.sr_wave_form_stroke));

        waveFramePaint = DrawUtils.createPaint(context, ContextCompat.getColor(context, R.color.squareColor));
        waveFramePaint.setStyle(Paint.Style.STROKE);

        dashedPaint = DrawUtils.createPaint(context, Color.BLACK);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        defaultSize = getResources().getDimension(R.dimen.sr_wave_form_size);

        parentWidth = initialWidth = getResources().getDimension(R.dimen.sr_wave_form_size);

        this.setPadding(0,10,0,10);

    }






    /**
     * Draws one point per pixel over lineSize pixels, sampling the chunk at proportional indices.
     * Example: parentWidth 1080 gives a lineSize of 2.16, so x takes drawnOffset, +1 and +2, and
     * lastX is drawnOffset + 3. With 1600 samples the indices are 0, 740 and 1481, and 740 becomes
     * 739. An empty chunk draws nothing and returns drawnOffset unchanged.
     */
    public int appendSamples(short[] samples) {



        if (samples.length > 0) {

            float h = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
            float lineSize = parentWidth * scaleFactor;

            float y = centerY;

            int px = (int)parentWidth - 10;

            int lastX = 0;
            if (lineSize > 0) {
                int i = 0;
                for (float x = drawnOffset; x < drawnOffset + lineSize; x++) {
                    i = (int) ((x - drawnOffset) * 1.0f / lineSize * samples.length);
                    // Even indices above 0 move to the preceding odd index; index 0 is kept.
                    if ((i % 2 == 0) && (i > 0)) i = i - 1;
                    if ((i < 0) || (i > samples.length -1)) {
                        y = centerY;
                    } else {
                        short s = samples[i];
                        // A sample of 32767 reaches the top of the padded area, and 0 stays on
                        // centerY.
                        y = centerY - ((s / 32767.0f) * h / 2.0f);
                    }

                    wavePath.lineTo(x, y);

                    // one past the last drawn point
                    lastX = (int) x + 1;
                }

                // Once past px, ten pixels short of parentWidth, the whole path moves left by the
                // overshoot and later segments start at px. Example: lastX 1072 with px 1070
                // shifts the path by -2.
                if (lastX > px) {
                    int delta = px - lastX;
                    wavePath.offset(delta, 0);
                    drawnOffset = px;
                } else {
                    drawnOffset = lastX;
                }
            }

            postInvalidate();
        }

        return drawnOffset;
    }

    /**
     * The view must already be laid out, because centerY comes from the current height and
     * appendSamples draws around it.
     */
    public void startWave() {
        wavePath = new Path();

        float x = this.getPaddingLeft();
        centerY = this.getPaddingTop() + (this.getHeight() - this.getPaddingTop() - this.getPaddingBottom()) / 2.0f;

        drawnOffset = (int) x;

        float y = centerY;

        wavePath.moveTo(x, y);

        postInvalidate();
    }



    /**
     * Resets the path, then sets the layout width to parentWidth, which needs LinearLayout params
     * from the parent. It draws one point per pixel from x 0, mapping each x to index x /
     * parentWidth * length. Returns parentWidth.
     */
    public int setSamples(short[] samples) {


       startWave();

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.getLayoutParams();
        layoutParams.width = (int)parentWidth;

        this.setLayoutParams(layoutParams);

        if (samples.length > 0) {

            float h = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
            float y = centerY;

            float w = this.getWidth();
            float r = this.getPaddingLeft();
            float l = this.getPaddingRight();
            if (parentWidth > 0) {
                int i = 0;
                for (float x = 0; x < parentWidth; x++) {
                    i = (int) (1.0f * x / parentWidth * samples.length);
                    if ((i % 2 == 0) && (i > 0)) i = i - 1;
                    if ((i < 0) || (i > samples.length -1)) {
                        y = centerY;

                    } else {
                        short s = samples[i];
                        y = centerY - ((s / 32767.0f) * h / 2.0f);
                    }
                    wavePath.lineTo(x, y);
                }
            }

            postInvalidate();
        }

        return (int)parentWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(wavePath, waveLinePaint);
    }


    /**
     * Prefers the wave form dimension for both width and height, honouring exact and at-most specs
     * from the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int)initialWidth;
        int desiredHeight = (int)defaultSize;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredWidth, widthSize);
        } else {
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }

        setMeasuredDimension(Math.max(width, this.getSuggestedMinimumWidth()), Math.max(height, this.getSuggestedMinimumHeight()));
    }


    public void setParentWidth(float i) {
        parentWidth = i;
    }


}
