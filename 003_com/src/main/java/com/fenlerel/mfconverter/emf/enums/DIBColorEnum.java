/*
 * Enumerates three DIB color-usage codes, 0 to 2; fromValue does a linear scan over values() and
 * returns null for any other integer, such as 3 or -1.
 */
package com.fenlerel.mfconverter.emf.enums;

public enum DIBColorEnum
{
    DIB_RGB_COLORS(0),

    DIB_PAL_COLORS(1),

    DIB_PAL_INDICES(2);

    private int val;

    private DIBColorEnum(int val)
    {
        this.val = val;
    }

    public static DIBColorEnum fromValue(int v)
    {
        for (DIBColorEnum c: DIBColorEnum.values())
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
