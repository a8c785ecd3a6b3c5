/*
 * Enumerates the sixteen binary raster-operation codes, 0x0001 to 0x0010, and resolves a raw code
 * through a SparseArray filled once in the static initializer.
 */
package com.fenlerel.mfconverter.emf.enums;

import android.util.SparseArray;

public enum Rop2Enum
{
	R2_BLACK(0x0001),

	R2_NOTMERGEPEN(0x0002),

	R2_MASKNOTPEN(0x0003),

	R2_NOTCOPYPEN(0x0004),

	R2_MASKPENNOT(0x0005),

	R2_NOT(0x0006),

	R2_XORPEN(0x0007),

	R2_NOTMASKPEN(0x0008),

	R2_MASKPEN(0x0009),

	R2_NOTXORPEN(0x000A),

	R2_NOP(0x000B),

	R2_MERGENOTPEN(0x000C),

	R2_COPYPEN(0x000D),

	R2_MERGEPENNOT(0x000E),

	R2_MERGEPEN(0x000F),

	R2_WHITE(0x0010);

	private int val;
	
	private static SparseArray<Rop2Enum> byValue = new SparseArray<Rop2Enum>();
	
	static {
		for (Rop2Enum mode: Rop2Enum.values())
		{
			byValue.put(mode.getValue(), mode);
		}
	}

	private Rop2Enum(int val)
	{
		this.val = val;
	}


	public static Rop2Enum fromValue(int v)
	{
		// SparseArray.get returns null for a key it lacks, so a code of 0 or 0x11 yields null.
		return byValue.get(v);
	}


	public int getValue()
	{
		return val;
	}
}
