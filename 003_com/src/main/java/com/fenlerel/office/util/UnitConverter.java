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
	 * A row height in twips to master units (576 to the inch), rounded: 1440 gives 576.
	 */
	public static int convertRowHeight(int twips) {
		return Math.round(twips * 576f / 1440f);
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

	/**
	 * EMU to pixels at dpi, the inverse of pixelsToEmu: 914400 EMU at 160 dpi give 160.
	 */
	public static int convert(int emu, int dpi) {
		return (int) ((long) emu * dpi / 914400);
	}

	/** EMU in one inch, point and twip. */
	private static final int EMU_PER_INCH = 914400;
	private static final int EMU_PER_POINT = 12700;
	private static final int EMU_PER_TWIP = 635;

	/**
	 * Parses an ODF/CSS length such as "2.5cm", "12pt", "0.5in", "10mm", "1pc" or "96px" (96 dpi)
	 * into EMU. A number without a unit is taken as EMU. Null, empty or unparsable text gives 0.
	 * Example: "1in" gives 914400, "1pt" gives 12700.
	 */
	public static int parseLength(String value) {
		if (value == null)
			return 0;
		String s = value.trim();
		int end = s.length();
		while (end > 0 && Character.isLetter(s.charAt(end - 1)))
			end--;
		String unit = s.substring(end).toLowerCase(java.util.Locale.ROOT);
		double number;
		try {
			number = Double.parseDouble(s.substring(0, end).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
		double emuPerUnit;
		if (unit.equals("in") || unit.equals("inch"))
			emuPerUnit = EMU_PER_INCH;
		else if (unit.equals("cm"))
			emuPerUnit = 360000;
		else if (unit.equals("mm"))
			emuPerUnit = 36000;
		else if (unit.equals("pt"))
			emuPerUnit = EMU_PER_POINT;
		else if (unit.equals("pc"))
			emuPerUnit = EMU_PER_POINT * 12;
		else if (unit.equals("px"))
			emuPerUnit = EMU_PER_INCH / 96.0;
		else if (unit.equals("twip"))
			emuPerUnit = EMU_PER_TWIP;
		else if (unit.equals("emu") || unit.length() == 0)
			emuPerUnit = 1;
		else
			return 0;
		return (int) Math.round(number * emuPerUnit);
	}

	/** EMU to shape (master) units, the same as fromEmu: 914400 gives 576. */
	public static int toShapeUnits(int emu) {
		return fromEmu(emu);
	}

	/** Shape (master) units to EMU, the same as toEmu: 576 gives 914400. */
	public static int fromShapeUnits(int units) {
		return toEmu(units);
	}

	/** Same as toEmu. */
	public static int toEmus(int units) {
		return toEmu(units);
	}

	/** Same as fromEmu. */
	public static int fromEmus(int emu) {
		return fromEmu(emu);
	}

	/** Twips to EMU: 1440 twips (one inch) give 914400. */
	public static int fromTwips(int twips) {
		return twips * EMU_PER_TWIP;
	}

	/** EMU to twips, rounded, the inverse of fromTwips: 914400 gives 1440. */
	public static int toTwips(int emu) {
		return Math.round(emu / (float) EMU_PER_TWIP);
	}

	/**
	 * EMU as a VML/CSS length in points, the unit parseLength reads back: 12700 gives "1pt",
	 * 19050 gives "1.5pt".
	 */
	public static String lengthToString(int emu) {
		float points = emu / (float) EMU_PER_POINT;
		return (points == (int) points ? String.valueOf((int) points) : String.valueOf(points)) + "pt";
	}
}
