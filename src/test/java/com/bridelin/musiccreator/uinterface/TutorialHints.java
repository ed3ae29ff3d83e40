package com.bridelin.musiccreator.uinterface;

import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.common.components.HelpTutorial;

import java.lang.reflect.Field;

/**
 * Where the tutorial's hints draw, read from each hint the way HelpTutorial draws it. Texts take their
 * real size only with native graphics (GraphicsMode NATIVE).
 */
final class TutorialHints {

    /**
     * Holds static checks only.
     */
    private TutorialHints() {
    }

    /** Every hint of the tutorial's current page that has an arrow draws it and its whole text on the screen. */
    static void assertOnScreen(Activity_mc_ui_tutorial tutorial) throws Exception {
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        // The tag FragmentPagerAdapter gives the fragment at each pager position.
        Fragment page = tutorial.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pager.getCurrentItem());
        View screen = tutorial.getWindow().getDecorView();
        Rect onScreen = new Rect(0, 0, screen.getWidth(), screen.getHeight());
        int shown = 0;
        ViewGroup hints = (ViewGroup) page.requireView();
        for (int i = 0; i < hints.getChildCount(); i++) {
            if (!(hints.getChildAt(i) instanceof HelpTutorial)) {
                continue;
            }
            HelpTutorial hint = (HelpTutorial) hints.getChildAt(i);
            // Private fields are read by reflection, so renaming them in HelpTutorial breaks this
            // helper.
            Drawable arrow = (Drawable) field(hint, "arrowDrawable");
            if (arrow == null) {
                continue;   // given no position, the hint draws nothing
            }
            PointF at = (PointF) field(hint, "position");
            float offset = (float) field(hint, "offset");
            Layout text = (Layout) field(hint, "textLayout");
            // the page as it rests in the pager, the way it shows once scrolled in
            int[] origin = new int[2];
            pager.getLocationOnScreen(origin);
            // Screen position = the pager's origin + the hint's place in the page + the hint's
            // drawing point.
            int x = origin[0] + hint.getLeft() + (int) at.x;
            int y = origin[1] + hint.getTop() + (int) at.y;
            int textWidth = 0;
            for (int line = 0; line < text.getLineCount(); line++) {
                // The text's width is the right edge of its widest line.
                textWidth = Math.max(textWidth, (int) Math.ceil(text.getLineRight(line)));
            }
            int textX = x + (int) offset;
            // Text marked "top" sits its own height above the point; otherwise it starts below the
            // arrow.
            int textY = "top".equals(field(hint, "textPosition")) ? y - text.getHeight() : y + arrow.getIntrinsicHeight();
            String what = hint.getResources().getResourceEntryName(hint.getId()) + " of page " + pager.getCurrentItem();
            assertTrue(what + " arrow", onScreen.contains(new Rect(x, y, x + arrow.getIntrinsicWidth(), y + arrow.getIntrinsicHeight())));
            assertTrue(what + " text", onScreen.contains(new Rect(textX, textY, textX + textWidth, textY + text.getHeight())));
            shown++;
        }
        // At least one hint must be checked, so a page with no arrowed hint fails instead of
        // passing empty.
        assertTrue(shown > 0);
    }

    private static Object field(Object hint, String name) throws Exception {
        Field field = HelpTutorial.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(hint);
    }
}
