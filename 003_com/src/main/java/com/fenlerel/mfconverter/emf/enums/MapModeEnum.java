package com.fenlerel.mfconverter.emf.enums;

import android.util.SparseArray;

/**
 * Defines the mapping mode.
 */
public enum MapModeEnum
{
    /**
     * Each logical unit is mapped to one device pixel. Positive x is to the
     * right; positive y is down.
     */
    MM_TEXT(1),

    /**
     * Each logical unit is mapped to 0.1 millimeter. Positive x is to the right;
     * positive y is up.
     */
    MM_LOMETRIC(2),

    /**
     * Each logical unit is mapped to 0.01 millimeter. Positive x is to the right;
     * positive y is up.
     */
    MM_HIMETRIC(3),

    /**
     * Each logical unit is mapped to 0.01 inch. Positive x is to the right;
     * positive y is up.
     */
    MM_LOENGLISH(4),

    /**
     * Each logical unit is mapped to 0.001 inch. Positive x is to the right;
     * positive y is up.
     */
    MM_HIENGLISH(5),

    /**
     * Each logical unit is mapped to one-twentieth of a printer's point (1/1440
     * of an inch, also called a twip). Positive x is to the right; positive y is
     * up.
     */
    MM_TWIPS(6),

    /**
     * Logical units are mapped to arbitrary units with equally scaled axes; one
     * unit along the x-axis is equal to one unit along the y-axis. Use the
     * SetWindowExtEx and SetViewportExtEx records to specify the units and the
     * orientation of the axes. Graphics device interface (GDI) makes adjustments
     * as necessary to ensure the x and y units remain the same size (When the
     * window extent is set, the viewport will be adjusted to keep the units
     * isotropic).
     */
    MM_ISOTROPIC(7),

    /**
     * Logical units are mapped to arbitrary units with arbitrarily scaled axes.
     * Use the SetWindowExtEx and SetViewportExtEx records to specify the units,
     * orientation, and scaling.
     */
    MM_ANISOTROPIC(8);

    private int val;

	/**
	 * Value-to-constant table, built once in the static block; enum constants are constructed
	 * before static initializers run, so values() is complete there.
	 */
	private static SparseArray<MapModeEnum> byValue = new SparseArray<MapModeEnum>();

	static {
		for (MapModeEnum mode: MapModeEnum.values())
		{
			byValue.put(mode.getValue(), mode);
		}
	}
	
    private MapModeEnum(int val)
    {
        this.val = val;
    }

    /**
     * Returns null for any value outside 1 to 8, for example 0 or 9, because SparseArray.get
     * yields null for missing keys.
     */
    public static MapModeEnum fromValue(int v)
    {		
		return byValue.get(v);
    }

    public int getValue()
    {
        return val;
    }
}
