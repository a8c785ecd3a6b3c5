package com.fenlerel.util;

import android.graphics.Bitmap;

/**
 * Bitmap allocation that gives way when memory runs short.
 */
public class BitmapUtils {
	/** Below this scale no smaller bitmap is tried. */
	private static final float MIN_SCALE = 1f / 16;

	/** A bitmap and the scale it was made at (null when none could be made). */
	public static class ScaledBitmap {
		public Bitmap bitmap;
		public float _scale;

		public ScaledBitmap(Bitmap bitmap, float scale) {
			this.bitmap = bitmap;
			this._scale = scale;
		}
	}

	/**
	 * A bitmap of width x height at the given scale. When it does not fit in memory the scale is
	 * halved until it does; the bitmap is null when even the smallest scale fails or a side is empty.
	 */
	public static ScaledBitmap createBitmap(int width, int height, float scale, Bitmap.Config config) {
		while (scale >= MIN_SCALE) {
			int w = (int) Math.ceil(width * scale);
			int h = (int) Math.ceil(height * scale);
			if (w <= 0 || h <= 0)
				break;
			try {
				return new ScaledBitmap(Bitmap.createBitmap(w, h, config), scale);
			} catch (OutOfMemoryError e) {
				scale /= 2;
			}
		}
		return new ScaledBitmap(null, scale);
	}
}
