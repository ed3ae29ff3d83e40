package com.bridelin.musiccreator.uinterface.musiccreator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.AppSettings;

import com.bridelin.musiccreator.uinterface.DrawUtils;

//            This class is capable of drawing a series of vertical and horizontal lines
//            in order to divide the background into grids.
//            The first vertical line of each group of beats is drawn in bold
public class GridDrawable extends Drawable {
    /**
     * Taken in the constructor and in updateGrid; if the drawable gets its bounds later, this Rect
     * is only current if getBounds returns the same live object.
     */
    private Rect bounds;
    private int columnDivisions = 1, rowDivisions = 1;
    private Paint gridPaint = new Paint(), backgroundPaint;
    private AppSettings timeSignature;

    public GridDrawable(Context context, AppSettings timeSignature) {
        gridPaint.setStrokeWidth(4.0f);
        gridPaint.setColor(Color.parseColor("#F0F0F0"));

        backgroundPaint = DrawUtils.createPaint(context, Color.WHITE);
        this.timeSignature = timeSignature;
        updateGrid(4, 1, timeSignature);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(0f, 0f, bounds.width(), bounds.height(), backgroundPaint);

        // Integer division: widths not divisible by columnDivisions lose the remainder, and each
        // step is kept at least 1 so the loops below always end.
        float columnWidth = Math.max(1, bounds.width() / columnDivisions);
        float rowHeight = Math.max(1, bounds.height() / rowDivisions);

        int beatCount = 0;
        // xLine is an int, so each step is truncated; the lines can shift away from exact column
        // edges.
        for (int xLine = 0; xLine <= bounds.width(); xLine += columnWidth) {
            // Every beatCount-th line, counting from 0, is drawn thicker to mark the start of each
            // group of beats.
            if (beatCount % timeSignature.beatCount== 0)
                gridPaint.setStrokeWidth(6.0f);

            canvas.drawLine(xLine, 0, xLine, bounds.height(), gridPaint);
            gridPaint.setStrokeWidth(4.0f);
            beatCount++;
        }

        gridPaint.setStrokeWidth(6.0f);
        // Starts at the first row step, so no line is drawn at the top edge.
        for (int yLine = (int)rowHeight; yLine <= bounds.height(); yLine += rowHeight)
            canvas.drawLine(0, yLine, bounds.width(), yLine, gridPaint);

        gridPaint.setStrokeWidth(4.0f);
    }

    @Override
    public int getOpacity() { return PixelFormat.OPAQUE; }
    @Override
    public void setAlpha(int alpha) { }
    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    public void updateGrid(int measureCount, int rowCount, AppSettings timeSignature) {
        bounds = getBounds();
        this.timeSignature=timeSignature;
        // Example: 4 measures with beatCount 3 gives 12 columns.
        columnDivisions = measureCount * timeSignature.beatCount;
        rowDivisions = rowCount;

        invalidateSelf();
    }
}
