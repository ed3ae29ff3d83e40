/*
 * Holds constant arrays of attribute resource ids in styleable form, where a value's position in
 * an array is the index used to read it from the matching TypedArray. Every array is in ascending
 * numeric order. Entries must keep their positions, since moving one changes the index of every
 * later attribute.
 */
package app;

// Styleable attribute id arrays.
public final class AttrIds {

    public static final int[] attrsPrimary = {
            2130968792,
            2130969076,
            2130969305,
    };

    public static final int[] attrsSingle = {
            2130969076,
    };

    public static final int[] attrsFour = {
            2130968886,
            2130969073,
            2130969076,
            2130969569,
    };

    public static final int[] attrsLarge = {
            2130968650,
            2130969010,
            2130969076,
            2130969085,
            2130969188,
            2130969307,
            2130969326,
            2130969419,
            2130969531,
            2130969543,
    };

    public static final int[] attrsMedium = {
            2130968650,
            2130968815,
            2130969010,
            2130969076,
            2130969188,
            2130969207,
            2130969304,
            2130969531,
            2130969543,
    };

    /**
     * attrsSingle, attrsSingleAlt and attrsSingleTwo each hold the same single id, but as three
     * separate array objects.
     */
    public static final int[] attrsSingleAlt = {
            2130969076,
    };

    public static final int[] attrsExtended = {
            2130968650,
            2130968891,
            2130968942,
            2130969010,
            2130969076,
            2130969188,
            2130969302,
            2130969531,
            2130969543,
            2130969631,
    };

    public static final int[] attrsSingleTwo = {
            2130969076,
    };

    public static final int[] attrsDisplay = {
            16843692,
            2130969011,
            2130969016,
            2130969017,
            2130969018,
            2130969019,
            2130969020,
            2130969021,
            2130969022,
    };
}
