// Stand-in for the EMF/WMF converter (the converter library is not part of this build): it reads the picture's size, it does not draw it.
package com.fenlerel.mfconverter;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.fenlerel.mfconverter.callback.DecodeCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bounds of an enhanced metafile or of a placeable Windows metafile.
 */
public class EmfConverter {
	private final Rect bounds = new Rect();

	public EmfConverter(InputStream in) {
		try {
			byte[] head = new byte[40];
			int n = 0;
			while (n < head.length) {
				int r = in.read(head, n, head.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			if (n >= 24 && readInt(head, 0) == 1) {
				// EMR_HEADER: rclBounds in device units at offset 8
				bounds.set(readInt(head, 8), readInt(head, 12), readInt(head, 16) + 1, readInt(head, 20) + 1);
			} else if (n >= 16 && readInt(head, 0) == 0x9AC6CDD7) {
				// placeable WMF header: bounds in logical units, then units per inch
				int inch = readShort(head, 14) & 0xFFFF;
				if (inch == 0) {
					inch = 1440;
				}
				int left = readShort(head, 6), top = readShort(head, 8);
				int right = readShort(head, 10), bottom = readShort(head, 12);
				bounds.set(0, 0, (right - left) * 96 / inch, (bottom - top) * 96 / inch);
			}
		} catch (IOException e) {
			bounds.setEmpty();
		}
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	private static short readShort(byte[] b, int off) {
		return (short) ((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8);
	}

	public Rect getBounds() {
		return new Rect(bounds);
	}

	/**
	 * The picture drawn at width x height; null, as this build has no metafile renderer.
	 */
	public Bitmap convert(int width, int height, DecodeCallback callback) {
		return null;
	}
}
