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

	/** Twips in one inch; the word processor's lengths are twips (1/20 point). */
	private static final int TWIPS_PER_INCH = 1440;

	/** Pixels in one inch where a document gives no resolution. */
	private static final int DEFAULT_DPI = 96;

	/**
	 * Pixels at dpi to twips: 96 pixels at 96 dpi give 1440.
	 */
	public static int convertToTwips(int pixels, int dpi) {
		return (int) ((long) pixels * TWIPS_PER_INCH / dpi);
	}

	public static int pixelsToTwips(int pixels, int dpi) {
		return convertToTwips(pixels, dpi);
	}

	public static int pixelsToTwips(int pixels) {
		return convertToTwips(pixels, DEFAULT_DPI);
	}

	/**
	 * Twips to pixels at 96 dpi, rounded: 1440 gives 96.
	 */
	public static int twipsToPixels(int twips) {
		return Math.round((float) twips * DEFAULT_DPI / TWIPS_PER_INCH);
	}

	/**
	 * Points to twips, rounded: 12 points give 240.
	 */
	public static int pointsToTwips(double points) {
		return (int) Math.round(points * 20);
	}

	/**
	 * Pixels at dpi to EMU: 96 pixels at 96 dpi give 914400.
	 */
	public static int pixelsToEmu(int pixels, int dpi) {
		return (int) ((long) pixels * 914400 / dpi);
	}
}
