/*
 * Three public arrays of integer identifiers, one per field name. Each array lists its values in
 * ascending order, and a value's position in its array is its index. Keep that order when editing.
 */
package app.attrs;

public final class AttrIds {

    public static final int[] labelEditTextAttrs = new int[]{
            16843087,
            16843296,
            2130968794,
            2130968797,
            2130969199
    };

    public static final int[] panelViewAttrs = new int[]{
            2130968622,
            2130968623,
            2130968767,
            2130968890,
            2130968891,
            2130968892,
            2130969015,
            2130969016,
            2130969017
    };

    public static final int[] percentTextViewAttrs = new int[]{
            2130968576,
            2130968577,
            2130969014,
            2130969200,
            2130969201,
            2130969202
    };

}
