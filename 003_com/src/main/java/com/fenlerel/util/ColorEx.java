package com.fenlerel.util;

/**
 * Colour luminance changes as the chart parts of spreadsheet files give them.
 */
public class ColorEx {
	/**
	 * A factor below 0 darkens the colour by that part of its luminance (-0.25 keeps 75%); a
	 * factor above 0 keeps that part of the luminance and fills the rest towards white (1.0 leaves
	 * the colour as it is). 0 leaves it too.
	 */
	public static int applyLuminance(double factor, int rgb) {
		if (factor <= 0)
			return ColorUtils.applyTint(factor, rgb);
		return ColorUtils.applyTint(1 - factor, rgb);
	}
}
