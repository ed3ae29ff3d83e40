package com.bridelin.musiccreator.uinterface;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Drawing helpers shared by the editor views: paints, dp conversion, screen size and triangles.
 */
public class DrawUtils {

    /** Stroke width in px of the split divider. */
    public static float accentWidth = 4f;

    public static Paint createPaint(Context context, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    public static float dpToPx(Context context, float dp) {
        // Scales by the display density. For example, 10 dp at density 2.0 gives 20 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPxInt(Context context, float dp) {
        // Rounds to the nearest pixel, with halves going up. For example, 3 dp at density 1.5 is
        // 4.5, which gives 5.
        return Math.round(dpToPx(context, dp));
    }

    public static boolean isLargeScreen(Activity activity) {
        // Large and xlarge layouts pass, since xlarge ranks above large. An undefined size counts
        // as not large.
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /// Fills a triangle inside the box (left, top, width, height). Direction: 0 up, 1 right, 2 down,
    /// 3 left, 4 down with its vertical side on the left (start marker), 5 down with its vertical
    /// side on the right (end marker).
    public static void drawTriangle(float left, float top, float width, float height, int direction, Paint paint, Canvas canvas) {
        // Each case places three corners on the edges of the box, and close() joins the last
        // corner back to the first.
        float right = left + width;
        float bottom = top + height;
        Path path = new Path();
        switch (direction) {
            case 0:
                path.moveTo(left, bottom);
                // Float division, so the apex sits at the exact horizontal centre.
                path.lineTo(left + width / 2, top);
                path.lineTo(right, bottom);
                break;
            case 1:
                path.moveTo(left, top);
                path.lineTo(right, top + height / 2);
                path.lineTo(left, bottom);
                break;
            case 2:
                path.moveTo(left, top);
                path.lineTo(right, top);
                path.lineTo(left + width / 2, bottom);
                break;
            case 3:
                path.moveTo(right, top);
                path.lineTo(left, top + height / 2);
                path.lineTo(right, bottom);
                break;
            case 4:
                path.moveTo(left, top);
                path.lineTo(right, top);
                path.lineTo(left, bottom);
                break;
            // Every direction outside 0 to 4, including 5 and negative values, draws the
            // end-marker shape.
            default:
                path.moveTo(left, top);
                path.lineTo(right, top);
                path.lineTo(right, bottom);
                break;
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
