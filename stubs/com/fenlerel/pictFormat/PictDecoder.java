// Stand-in for the Macintosh PICT decoder (the decoder library is not part of this build): it reads the picture's frame, it does not draw it.
package com.fenlerel.pictFormat;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the frame of a PICT picture (after its 512-byte file header).
 */
public class PictDecoder {
	public static Rect readBounds(InputStream in) {
		try {
			byte[] head = new byte[522];
			int n = 0;
			while (n < head.length) {
				int r = in.read(head, n, head.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			int off = n >= 522 ? 512 : 0;
			if (n < off + 10) {
				return null;
			}
			int top = readShort(head, off + 2), left = readShort(head, off + 4);
			int bottom = readShort(head, off + 6), right = readShort(head, off + 8);
			if (right <= left || bottom <= top) {
				return null;
			}
			return new Rect(0, 0, right - left, bottom - top);
		} catch (IOException e) {
			return null;
		}
	}

	private static short readShort(byte[] b, int off) {
		return (short) ((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
	}

	/**
	 * The picture drawn at width x height; null, as this build has no PICT renderer.
	 */
	public static Bitmap decodeBitmap(InputStream in, int width, int height) {
		return null;
	}
}
