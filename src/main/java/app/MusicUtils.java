/*
 * Collects stateless static helpers: busy-wait delays, random picks from lists and arrays, step
 * patterns built from position lists or a density, weighted random choice, measure-length
 * arithmetic, rounded button drawables, string escaping and elapsed-time formatting. No helper
 * keeps state between calls; each random helper uses its own new Random or Math.random.
 */
package app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.format.DateUtils;

import app.media.TimedItem;

import com.bridelin.musiccreator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicUtils {

    /**
     * Spins on the wall clock without sleeping, keeping the thread busy for the whole wait. A
     * change of the system clock can shorten or lengthen the wait.
     */
    public static void waitMillis(long millis) {
        long startTime = System.currentTimeMillis(); // Get the start time
        while (System.currentTimeMillis() - startTime < millis) {
        } // Busy wait until the desired amount of time has passed
    }

    /**
     * Uses the monotonic nanoTime and loops until the deadline has passed, so it waits at least
     * nanos.
     */
    public static void busyWaitNanos(long nanos){
        long millis =  System.nanoTime();
        while (millis+nanos >= System.nanoTime()) {}
    }

    public static int indexOfString(String[] array, String value) {
        for(int i = 0; i < array.length; i++) {
            if(array[i].equals(value)) return i;
        }
        return -1;
    }

    public static float getPositionSize(Context context, int subdivisions) {
        final float size = context.getResources().getDimension(R.dimen.mu_position_size);
        return (subdivisions == 12)? size/2: size;
    }

    public static <T> T pickRandom(List<T> list) {
        // An empty list throws IllegalArgumentException from nextInt(0).
        return list.get(new Random().nextInt(list.size()));
    }

    public static <T> List<T> pickRandomUnique(List<T> list, int count) {
        // When count covers the whole list, the same list object is returned, not a copy.
        if(list.size() <= count) return list;

        List<T> result = new ArrayList<>();

        // At most 100 attempts
        for(int i = 0;;i++) {
            T next = pickRandom(list);
            if(!result.contains(next)) result.add(next);
            // Stops after 100 draws even if count is not reached, so repeated collisions can
            // return fewer than count items.
            if(result.size() >= count || i >= 99) break;
        }

        return result;
    }

    public static int pickRandomInt(int[] array) {
        return array[new Random().nextInt(array.length)];
    }

    /**
     * Works like pickRandomUnique, but when source is longer than count the result has exactly
     * count slots. If 100 draws find fewer distinct values, the remaining slots stay 0.
     */
    public static int[] pickRandomInts(int[] source, int count) {
        if(source.length <= count) return source;

        int[] result = new int[count];
        List<Integer> selected = new ArrayList<>();
        int pos = 0;

        // At most 100 attempts
        for(int i = 0; ; i++) {
            int next = pickRandomInt(source);
            if(!selected.contains(next)) {
                selected.add(next);
                result[pos++] = next;
            }
            if(selected.size() >= count || i >= 99) break;
        }

        return result;
    }

    /**
     * "3,7,11" gives {3, 7, 11}. An empty string, or spaces around a number, throws
     * NumberFormatException.
     */
    public static int[] parseIntList(String text) {
        String[] split = text.split(",");
        int[] positions = new int[split.length];
        for(int i = 0; i < positions.length; i++) {
            positions[i] = Integer.parseInt(split[i]);
        }
        return positions;
    }

    public static String[] buildPattern(String trueValue, String falseValue, int steps, String[] patterns) {
        return buildPatternWithDensity(trueValue, falseValue, steps, patterns, 0.9);
    }

    public static String[] buildPatternWithDensity(
            String trueValue,
            String falseValue,
            int steps,
            String[] patterns,
            double density) {
        //positions 0 based index
        return buildPatternFull(trueValue,falseValue,steps,patterns,density,false);
    }

    /**
     * With patterns, one list is picked at random and its positions, which must be ascending, mark
     * the true steps: steps 8 with "0,3,6" gives T F F T F F T F. Positions at or past steps are
     * ignored. Without patterns, each step is true independently with probability density.
     */
    public static String[] buildPatternFull(
            String trueValue,
            String falseValue,
            int steps,
            String[] patterns,
            double density,
            boolean atLeastOne
    ) {
        //positions 0 based index
        String[] pattern = new String[steps];
        boolean anyTrue = false;

        if(patterns != null  ) {
            // Pick one of the comma-separated position lists at random
            String[] positions = patterns[(int) (Math.random()*100) % patterns.length].split(",");
            for (int i=0, j=0; i<steps; i++) {
                if (j<positions.length && i == (Integer.parseInt(positions[j]))) {
                    pattern[i] = trueValue;
                    j++;
                    anyTrue = true;
               } else {
                    pattern[i] = falseValue;
                }
            }
        } else {
            for (int i=0; i<steps; i++) {
                pattern[i] = falseValue;
                if (Math.random() < density) {
                    pattern[i] = trueValue;
                    anyTrue = true;
                }
            }
        }

        // Forces one random step true when no step was set. steps must then be positive, or
        // nextInt throws.
        if(atLeastOne && !anyTrue) {
            int p = new Random().nextInt(steps);
            pattern[p] = trueValue;
        }

        return pattern;
    }

    public static <T> TimedItem<T>[] withWeights(T[] source, double[] times) {
        if(source.length != times.length) return null;

        TimedItem<T>[] timedItems = new TimedItem[times.length];
        for(int i=0; i<source.length; i++) {
            timedItems[i] = new TimedItem<>(source[i], times[i]);
        }

        return timedItems;
    }

    /**
     * Adds weights in order until the running sum reaches a random target in [0, 1), then returns
     * the item whose weight crossed it. With weights 0.2, 0.5, 0.3 and target 0.6, the sum reaches
     * 0.7 at the second item, which is returned. A target of 0 returns the first item, and weights
     * summing below the target return the last.
     */
    public static <T> T pickWeighted(TimedItem<T>[] items) {
        double targetSum = new Random().nextDouble(); // between 0 and 1
        double sum = 0;
        int pos = 0;

        while(sum < targetSum && pos < items.length) {
            sum += items[pos].time;
            pos++;
        }

        pos = Math.max(0, pos-1);
        return items[pos].value;
    }

    /**
     * Integer division truncates: with mode 4, 4/4 gives 16, 6/8 gives 12 and 5/8 gives 10.
     */
    public static int computeMeasureTicks(int mode, int n, int d){
        return n*(mode*4)/d; //Tace en negras
    }

    public static StateListDrawable createButtonDrawable(Context context, int fr, int oc, boolean cuadrado)
    {
        StateListDrawable states = new StateListDrawable();
        states.setExitFadeDuration(50);
        // States are matched in the order they are added, so pressed wins over disabled. The empty
        // state set, added last, matches every other state.
        states.addState(new int[] {android.R.attr.state_pressed}, createRoundDrawable(oc,cuadrado));
        states.addState(new int[]{-android.R.attr.state_enabled},createRoundDrawable(context.getResources().
                getColor(R.color.disabled,context.getTheme()),cuadrado));
        states.addState(new int[] { }, createRoundDrawable(fr,cuadrado));
        return states;
    }

    public static StateListDrawable createSimpleButtonDrawable(Context context, int fr, int oc)
    {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {}, createGradientDrawable(fr,oc));

        return states;
    }

    public static ShapeDrawable createRoundDrawable(int fr, boolean cuadrado)
    {
        float rf= 8;
        if (cuadrado) rf = 0;

        // Corner radii come as x,y pairs clockwise from top-left, so cuadrado squares only the
        // top-left and bottom-right corners.
        float[] brad = new float[] { rf, rf, 8, 8, rf, rf, 8, 8 };
        RoundRectShape rr = new RoundRectShape(brad, null, null);
        ShapeDrawable sD = new ShapeDrawable(rr);
        sD.getPaint().setColor(fr);
        return sD;
    }

    public static GradientDrawable createGradientDrawable(int fr, int bord){
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadii(new float[] { 8, 8, 8, 8, 8, 8, 8, 8 });
        d.setColor(fr);
        d.setStroke(3, bord);
        return d;
    }

    /**
     * Slashes are doubled before the other characters get their slash prefix, so the added slashes
     * are not doubled again. For example, "a'b/[c]" becomes "a''b///[c/]".
     */
    public static String escapeSpecialChars(String value) {
        if (value == null) {
            return null;
        }
        // Escape single quotes
        value = value.replaceAll("'", "''");

        // Escape slashes
        value = value.replaceAll("/", "//");

        // Escape special characters: [, &, ], %, (, )
        value = value.replaceAll("\\[", "/[");
        value = value.replaceAll("&", "/&");
        value = value.replaceAll("]", "/]");
        value = value.replaceAll("%", "/%");
        value = value.replaceAll("\\(", "/(");
        value = value.replaceAll("\\)", "/)");

        return value;
    }

    public static String formatDuration(long milliseconds) {
        return formatTime(milliseconds, false);
    }

    public static String formatTime(long milliseconds, boolean includeCents) {
        // formatElapsedTime takes whole seconds, and the added part is hundredths of a second, so
        // 83456 ms gives "01:23:45".
        String formatted = DateUtils.formatElapsedTime(milliseconds / 1000);
        if (!includeCents) return formatted;
        return formatted + ":" + String.format("%02d", (milliseconds / 10) % 100);
    }

    /**
     * Truncates toward zero: with base 4, 10 becomes 8 and -10 becomes -8. Base 0 throws
     * ArithmeticException.
     */
    public static int roundDownToMultiple(int base, int value) {
        return value / base * base;
    }

    public static int divideToInt(float i, float j) {
        return (int) (i / j);
    }

    public static float scaleFloat(int i, float j) {
        return i * j;
    }
}
