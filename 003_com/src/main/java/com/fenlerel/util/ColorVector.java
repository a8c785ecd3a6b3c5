package com.fenlerel.util;

import com.fenlerel.drawing.ArgbColor;

/**
 * A color as a vector of its four channels, for adding and blending colors.
 */
public class ColorVector {
	private float a, r, g, b;

	private ColorVector(float a, float r, float g, float b) {
		this.a = a;
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public ColorVector(int argb) {
		this((argb >>> 24) & 0xFF, (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
	}

	/**
	 * Adds other to this color.
	 */
	public void add(ColorVector other) {
		if (other != null) {
			a += other.a;
			r += other.r;
			g += other.g;
			b += other.b;
		}
	}

	/**
	 * This color less other, as a new vector.
	 */
	public ColorVector subtract(ColorVector other) {
		return new ColorVector(a - other.a, r - other.r, g - other.g, b - other.b);
	}

	public void scale(float factor) {
		a *= factor;
		r *= factor;
		g *= factor;
		b *= factor;
	}

	public static ColorVector sum(ColorVector v1, ColorVector v2) {
		return new ColorVector(v1.a + v2.a, v1.r + v2.r, v1.g + v2.g, v1.b + v2.b);
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}

	/**
	 * The color, each channel rounded and kept within 0..255.
	 */
	public ArgbColor toArgbColor() {
		return new ArgbColor(clamp(r), clamp(g), clamp(b), clamp(a));
	}
}
