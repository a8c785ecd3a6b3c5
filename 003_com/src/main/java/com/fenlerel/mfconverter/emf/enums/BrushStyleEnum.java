/*
 * Maps integer brush-style codes to enum constants; each constant stores its code, and fromValue
 * scans values() in declaration order and returns the matching constant, or null when no constant
 * has that code.
 */
package com.fenlerel.mfconverter.emf.enums;

/**
 * Defines a brush style.
 */
public enum BrushStyleEnum
{
    /**
     * Defines a solid brush.
     */
    BS_SOLID(0),

    BS_NULL(1),

    BS_HATCHED(2),

    BS_PATTERN(3),

    BS_INDEXED(4),

    BS_DIBPATTERN(5),

    BS_DIBPATTERNPT(6),

    BS_PATTERN8X8(7),

    BS_DIBPATTERN8X8(8),

    BS_MONOPATTERN(9);

    private int val;

    private BrushStyleEnum(int val)
    {
        this.val = val;
    }

    public static BrushStyleEnum fromValue(int v)
    {
        for (BrushStyleEnum c: BrushStyleEnum.values())
        {
            if (c.getValue() == v)
            {
                return c;
            }
        }
        return null;
    }

    public int getValue()
    {
        return val;
    }
}
