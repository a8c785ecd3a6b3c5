package com.fenlerel.office.math.constants;

/**
 * Alignment codes equal the indices in MathTagNames.ALIGNMENT_LEGEND; those fields are not final.
 */
public class MathAlignment {
    
    public static int CENTER= 0;
    public static int CENTER_GROUP= 1;
    public static int LEFT= 2;
    public static int RIGHT= 3;

    /**
     * Fraction types; the codes equal the indices in MathTagNames.FRACTION_TYPES (bar, lin, noBar,
     * skw).
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_LINEAR = 1;
    public static final int TYPE_NO_BAR = 2;
    public static final int TYPE_SKEWED = 3;
}
