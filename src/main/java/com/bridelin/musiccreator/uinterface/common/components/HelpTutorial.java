/*
 * Draws a tutorial hint: an arrow drawable at a given point, with a wrapped block of help text
 * placed above, below, left or right of it. Styling, text, text position, offset and wrap width
 * come from theme attributes read in the constructor. The TypedArray stays open so the arrow and
 * the wrap width can be read again later. Nothing is drawn until setPosition supplies the point
 * and loads the arrow. Each text or placement setter rebuilds the StaticLayout and invalidates the
 * view, and onMeasure sizes the view to that layout, rewrapping it when an AT_MOST width is too
 * small.
 */
package com.bridelin.musiccreator.uinterface.common.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.AttrIds;

public class HelpTutorial extends View {

    Drawable arrowDrawable;
    PointF position;
    float offset;
    String helpText;
    TextPaint textPaint;
    Typeface typeface;
    String textPosition;
    StaticLayout textLayout;
    /**
     * Kept without recycling for the life of the view, because setPosition and the setters read
     * indexes 2 and 8 from it after construction.
     */
    TypedArray styledAttributes;
    public Canvas canvas;

    public HelpTutorial(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        styledAttributes = context.getTheme().obtainStyledAttributes(attributeSet, AttrIds.attrsDisplay, 0, 0);
        applyAttributes(styledAttributes);
    }

    private void drawTutorial(Canvas canvas) {
        canvas.save();
        // Moves the origin to the arrow's top-left corner, so the text shifts below are relative
        // to the arrow. Example for bottom with offset 50 and a 40px-tall arrow: the text starts
        // 50px right of and 40px below the anchor. Any other position string draws the text at the
        // arrow's origin.
        canvas.translate(position.x, position.y);
        arrowDrawable.draw(canvas);
        if (textPosition.equals("top")) {
            canvas.translate(offset, -textLayout.getHeight());
        } else if (textPosition.equals("bottom")) {
            canvas.translate(offset, arrowDrawable.getIntrinsicHeight());
        } else if (textPosition.equals("left")) {
            canvas.translate(-textLayout.getWidth(), 0);
        } else if (textPosition.equals("right")) {
            canvas.translate(arrowDrawable.getIntrinsicWidth(), 0);
        }
        textLayout.draw(canvas);
        // Pairs with save so these translations do not carry into later drawing on the same
        // canvas.
        canvas.restore();
    }

    private void applyAttributes(TypedArray attributeSet) {
        textPaint = new TextPaint();
        helpText = attributeSet.getString(5);
        textPosition = attributeSet.getString(6);
        // A missing position attribute falls back to bottom.
        if (textPosition == null) {
            textPosition = "bottom";
        }
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(attributeSet.getDimensionPixelSize(4, 16));
        textPaint.setColor(attributeSet.getColor(1, -1));
        typeface = ResourcesCompat.getFont(getContext(), attributeSet.getResourceId(0, 0));
        textPaint.setTypeface(typeface);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        // The offset defaults to 50px and the wrap width to 300px. The layout built at that width
        // is reused until a setter or onMeasure replaces it.
        offset = attributeSet.getDimensionPixelSize(3, 50);
        int helpTextWidth = attributeSet.getDimensionPixelSize(8, 300);
        this.textLayout = StaticLayout.Builder.obtain(this.helpText, 0, this.helpText.length(), textPaint, helpTextWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0.0f, 1.0f)
                .setIncludePad(false)
                .build();
    }

    public void setPosition(PointF position) {
        this.position = position;
        // The arrow is loaded here rather than in the constructor, so onDraw skips drawing until
        // this call. Bounds are set to the intrinsic size because a drawable paints inside its
        // bounds, which start empty.
        this.arrowDrawable = styledAttributes.getDrawable(2);
        this.arrowDrawable.setBounds(0, 0, this.arrowDrawable.getIntrinsicWidth(),
                this.arrowDrawable.getIntrinsicHeight());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        if (this.arrowDrawable != null) {
            drawTutorial(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            // When the width is not exact, the desired width is the text width plus horizontal
            // padding. Example: 300px text with 16px padding on each side wants 332px. Under
            // AT_MOST 250 the text is rewrapped to 250 and the width stays 250; otherwise the view
            // takes 332.
            int textWidth = textLayout.getWidth();
            int desiredWidth = textWidth + this.getPaddingLeft() + this.getPaddingRight();

            if (widthMode == MeasureSpec.AT_MOST && desiredWidth > widthSize) {
                // Wrap the text to the available width
                TextPaint paint = this.textPaint;
                Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                // This narrower layout persists, so later draws use it until a setter rebuilds the
                // layout at the attribute width.
                this.textLayout = new StaticLayout(helpText, paint, widthSize, alignment, 1.0f, 0.0f, false);
            } else {
                widthSize = desiredWidth;
            }
        }

        int height;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // Measure Height
        if (heightMode != MeasureSpec.EXACTLY) {
            // Height follows the current layout, which may have just been rewrapped above, so
            // width has to be measured first.
            int texttHeight = this.textLayout.getHeight();
            int desiredHeight = texttHeight + this.getPaddingTop() + this.getPaddingBottom();

            if (heightMode == MeasureSpec.AT_MOST) {
                // AT_MOST caps the height at the space available; UNSPECIFIED takes the full
                // desired height.
                height = Math.min(desiredHeight, height);
            } else {
                height = desiredHeight;
            }
        }

        setMeasuredDimension(widthSize, height);
    }

    public void setHelpWidth(int n) {
        // Unlike the other setters, this one wraps at the given width instead of the attribute
        // width.
        int width = n;
        this.textLayout = StaticLayout.Builder.obtain(this.helpText, 0, this.helpText.length(), textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0.0f, 1.0f)
                .setIncludePad(false)
                .build();
        invalidate();
    }

    public void setHelptext(String string) {
        this.helpText = string;
        // Rebuilds at the attribute wrap width, replacing any width set by setHelpWidth or
        // onMeasure.
        int helpTextWidth = styledAttributes.getDimensionPixelSize(8, 300);
        this.textLayout = StaticLayout.Builder.obtain(this.helpText, 0, this.helpText.length(), textPaint, helpTextWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0.0f, 1.0f)
                .setIncludePad(false)
                .build();
        invalidate();
    }

    public void setLeftRightOffset(int n) {
        this.offset = n;
        // The offset only affects the translation in drawTutorial, but the layout is also rebuilt
        // at the attribute width, replacing any custom width.
        int helpTextWidth = styledAttributes.getDimensionPixelSize(8, 300);
        this.textLayout = StaticLayout.Builder.obtain(this.helpText, 0, this.helpText.length(), textPaint, helpTextWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0.0f, 1.0f)
                .setIncludePad(false)
                .build();
        invalidate();
    }

    public void setTextPosition(String string) {
        this.textPosition = string;
        // drawTutorial places text for top, bottom, left and right. As in the other setters, the
        // layout is rebuilt at the attribute width.
        int helpTextWidth = styledAttributes.getDimensionPixelSize(8, 300);
        this.textLayout = StaticLayout.Builder.obtain(this.helpText, 0, this.helpText.length(), textPaint, helpTextWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0.0f, 1.0f)
                .setIncludePad(false)
                .build();
        invalidate();
    }

}
