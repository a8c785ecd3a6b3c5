package com.fenlerel.util;

import com.fenlerel.drawing.ArgbColor;

/**
 * Helpers on packed 0xAARRGGBB colours.
 */
public class ColorUtils {
	/** The range of each packed HLS component. */
	private static final int HLS_MAX = 255;

	/** The colors of the default workbook palette, from index 8 to 63. */
	private static final int[] PALETTE = { 0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF,
			0x00FFFF, 0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080, 0x9999FF,
			0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF, 0x000080, 0xFF00FF, 0xFFFF00,
			0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF, 0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF,
			0xFF99CC, 0xCC99FF, 0xFFCC99, 0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699,
			0x969696, 0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333 };

	/**
	 * The opaque color of a workbook palette index: 0-7 are the eight basic colors, 8-63 the
	 * default palette, 64 the window text (black) and anything else the window background (white).
	 */
	public static int toColor(int paletteIndex) {
		int rgb;
		if (paletteIndex >= 0 && paletteIndex < 8)
			rgb = PALETTE[paletteIndex];
		else if (paletteIndex >= 8 && paletteIndex < 64)
			rgb = PALETTE[paletteIndex - 8];
		else if (paletteIndex == 64)
			rgb = 0x000000;
		else
			rgb = 0xFFFFFF;
		return 0xFF000000 | rgb;
	}

	public static int red(int rgb) {
		return (rgb >> 16) & 0xFF;
	}

	public static int green(int rgb) {
		return (rgb >> 8) & 0xFF;
	}

	public static int blue(int rgb) {
		return rgb & 0xFF;
	}

	/**
	 * An opaque colour of the three components.
	 */
	public static int rgb(int r, int g, int b) {
		return 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}

	/**
	 * The grey level (0..255) of the colour, by the usual luminance weights.
	 */
	public static int grayLevel(int rgb) {
		return (red(rgb) * 77 + green(rgb) * 150 + blue(rgb) * 29) >> 8;
	}

	/**
	 * The brightness of the colour between 0 and 1.
	 */
	public static double getBrightness(int rgb) {
		return (0.299 * red(rgb) + 0.587 * green(rgb) + 0.114 * blue(rgb)) / 255.0;
	}

	/**
	 * The packed value of the colour, or def when there is none.
	 */
	public static int toArgb(ArgbColor color, int def) {
		return color != null ? color.getArgb() : def;
	}

	/**
	 * Converts a colour to HLS, packed as hue in bits 16-23, luminance in bits 8-15 and
	 * saturation in bits 0-7, each 0..255.
	 */
	public static int rgbToHls(int rgb) {
		int r = red(rgb), g = green(rgb), b = blue(rgb);
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		int l = ((max + min) * HLS_MAX + 255) / 510;
		int h = 0, s = 0;
		if (max != min) {
			int d = max - min;
			if (l <= HLS_MAX / 2) {
				s = (d * HLS_MAX + (max + min) / 2) / (max + min);
			} else {
				s = (d * HLS_MAX + (510 - max - min) / 2) / (510 - max - min);
			}
			double hue;
			if (r == max) {
				hue = (double) (g - b) / d;
			} else if (g == max) {
				hue = 2 + (double) (b - r) / d;
			} else {
				hue = 4 + (double) (r - g) / d;
			}
			hue /= 6;
			if (hue < 0) {
				hue += 1;
			}
			h = (int) Math.round(hue * HLS_MAX) % (HLS_MAX + 1);
		}
		return (h & 0xFF) << 16 | (l & 0xFF) << 8 | (s & 0xFF);
	}

	/**
	 * Converts hue, luminance and saturation (each 0..255) to an opaque colour.
	 */
	public static int hlsToRgb(int h, int l, int s) {
		if (s == 0) {
			return rgb(l, l, l);
		}
		double hue = (double) h / HLS_MAX, lum = (double) l / HLS_MAX, sat = (double) s / HLS_MAX;
		double q = lum <= 0.5 ? lum * (1 + sat) : lum + sat - lum * sat;
		double p = 2 * lum - q;
		int r = (int) Math.round(255 * hueToRgb(p, q, hue + 1.0 / 3));
		int g = (int) Math.round(255 * hueToRgb(p, q, hue));
		int b = (int) Math.round(255 * hueToRgb(p, q, hue - 1.0 / 3));
		return rgb(r, g, b);
	}

	private static double hueToRgb(double p, double q, double t) {
		if (t < 0) {
			t += 1;
		}
		if (t > 1) {
			t -= 1;
		}
		if (t < 1.0 / 6) {
			return p + (q - p) * 6 * t;
		}
		if (t < 0.5) {
			return q;
		}
		if (t < 2.0 / 3) {
			return p + (q - p) * (2.0 / 3 - t) * 6;
		}
		return p;
	}

	/**
	 * Lightens (tint > 0) or darkens (tint < 0) the colour by changing its luminance, as the
	 * spreadsheet tint values do.
	 */
	public static int applyTint(double tint, int rgb) {
		int hls = rgbToHls(rgb);
		int l = (hls >> 8) & 0xFF;
		if (tint < 0) {
			l = (int) Math.round(l * (1 + tint));
		} else {
			l = (int) Math.round(l * (1 - tint) + HLS_MAX * tint);
		}
		l = Math.max(0, Math.min(HLS_MAX, l));
		return hlsToRgb((hls >> 16) & 0xFF, l, hls & 0xFF) & 0xFFFFFF | rgb & 0xFF000000;
	}

	/**
	 * The colour with the tint applied (see {@link #applyTint(double, int)}).
	 */
	public static int tint(double tint, int rgb) {
		return applyTint(tint, rgb);
	}

	/**
	 * A colour written as hex digits, "AARRGGBB" or "RRGGBB", with or without a leading '#'.
	 * Six digits give the colour without alpha (alpha 0); callers that want it opaque prefix
	 * "ff".
	 */
	public static int parseColor(String hex) {
		String digits = hex.startsWith("#") ? hex.substring(1) : hex;
		return (int) Long.parseLong(digits, 16);
	}

	/**
	 * A number written in hexadecimal, as OOXML writes tints and shades ("80" is 128).
	 */
	public static int parseHexValue(String hex) {
		return Integer.parseInt(hex.trim(), 16);
	}
}
