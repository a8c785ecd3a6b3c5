package com.fenlerel.office.util;

import android.content.res.Resources;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * Conversions between the units of the document formats: EMU (914400 an inch), the
 * presentation master units (576 an inch), 16.16 fixed point fractions and angles.
 */
public class UnitConverter {
	/** EMU in one master unit: 914400 / 576. */
	private static final float EMU_PER_MASTER_UNIT = 1587.5f;

	public static DisplayMetrics getDisplayMetrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	/**
	 * EMU to master units, rounded: 9144000 (10 inches) gives 5760.
	 */
	public static int fromEmu(int emu) {
		return Math.round(emu / EMU_PER_MASTER_UNIT);
	}

	/**
	 * Master units to EMU, rounded.
	 */
	public static int toEmu(int units) {
		return Math.round(units * EMU_PER_MASTER_UNIT);
	}

	/**
	 * Converts a rectangle in master units to EMU in place.
	 */
	public static void normalizeRect(RectF rect) {
		rect.set(rect.left * EMU_PER_MASTER_UNIT, rect.top * EMU_PER_MASTER_UNIT,
				rect.right * EMU_PER_MASTER_UNIT, rect.bottom * EMU_PER_MASTER_UNIT);
	}

	/**
	 * A 16.16 fixed point fraction to 1/100000ths (percent units): 0x8000 gives 50000.
	 */
	public static int toPercentUnits(int fixed) {
		return (int) ((long) fixed * 100000 / 65536);
	}

	/**
	 * A 16.16 fixed point angle in degrees to 1/60000ths of a degree.
	 */
	public static int toAngleUnits(int fixed) {
		return (int) ((long) fixed * 60000 / 65536);
	}

	/**
	 * An angle adjust value in 1/60000ths of a degree to a 16.16 fixed point angle.
	 */
	public static int toAdjustedValue(int value) {
		return (int) ((long) value * 65536 / 60000);
	}

	/**
	 * An adjust value in 1/100000ths of the shape size to the 21600 unit shape space.
	 */
	public static int toRawValue(int value) {
		return (int) ((long) value * 21600 / 100000);
	}
}
