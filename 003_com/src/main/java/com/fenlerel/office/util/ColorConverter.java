package com.fenlerel.office.util;

import android.graphics.Color;

import com.fenlerel.drawing.ArgbColor;

/**
 * Converts colors to and from their hue, saturation and value components.
 */
public class ColorConverter {
	/**
	 * Hue (0..359), saturation and value (0..255) of the color; the alpha is dropped.
	 */
	public static int[] toComponents(ArgbColor color) {
		float[] hsv = new float[3];
		Color.RGBToHSV(color.getRed(), color.getGreen(), color.getBlue(), hsv);
		return new int[] { Math.round(hsv[0]) % 360, Math.round(hsv[1] * 255), Math.round(hsv[2] * 255) };
	}

	/**
	 * The opaque color of hue (0..359), saturation and value (0..255).
	 */
	public static ArgbColor fromComponents(int[] hsv) {
		float[] values = { hsv[0], Math.max(0, Math.min(255, hsv[1])) / 255f, Math.max(0, Math.min(255, hsv[2])) / 255f };
		return new ArgbColor(Color.HSVToColor(values));
	}
}
