package com.fenlerel.office.math.constants;

/**
 * Codes equal the indices in MathTagNames.ALIGNMENT_LEGEND; the fields are not final.
 */
public class MathAlignment {
    
    public static int CENTER= 0;
    public static int CENTER_GROUP= 1;
    public static int LEFT= 2;
    public static int RIGHT= 3;
}
