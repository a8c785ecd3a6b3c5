package org.apache.poi.hslf.render;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;

import org.apache.poi.hslf.b_2;
import org.apache.poi.util.LittleEndian;

/**
 * Prefixes the picture data with a 14-byte bitmap file header.
 */
class c extends org.apache.poi.hslf.a.a {

	protected c(b_2 accountLocationFactory, int nTotalOffsetRef, int nOffsetRef,
	            org.apache.poi.hslf.b.g pictureRecord) {
		super(accountLocationFactory, nTotalOffsetRef, nOffsetRef, pictureRecord);
	}

	@Override
	public short aom() {
		return 7;
	}

	@Override
	public short aon() {
		return 31360;
	}

	@Override
	protected int aor() {
		// Bitmap file header has 14 bytes
		return super.aor() + 14;
	}

	@Override
	protected InputStream aop() {
		// Bytes 6 to 9 are written as zero. The new array is already zero-filled.
		byte[] bitmapHeader = new byte[14];
		// "BM" signature
		LittleEndian.E(bitmapHeader, 0, 19778);
		// The size field holds the full size, including the 14-byte header.
		LittleEndian.E(bitmapHeader, 2, aor());
		LittleEndian.E(bitmapHeader, 6, 0);
		// The pixels follow the info header at the start of the picture body.
		PushbackInputStream body = new PushbackInputStream(super.aop(), 40);
		byte[] info = new byte[40];
		int read = 0;
		try {
			for (int n; read < 40 && (n = body.read(info, read, 40 - read)) > 0; read += n) {
			}
			body.unread(info, 0, read);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		LittleEndian.E(bitmapHeader, 10, 14 + pixelOffset(info));
		// The header is read first, followed by the picture body from the parent.
		return new SequenceInputStream(new ByteArrayInputStream(bitmapHeader), body);
	}

	/**
	 * The info header, a BITMAPINFOHEADER's three bit masks and the color table (3 bytes an entry
	 * after a 12-byte core header, 4 after the others) come before the pixels.
	 */
	private static int pixelOffset(byte[] info) {
		int size = LittleEndian.getInt(info, 0);
		if (size == 12)
			return 12 + (info[10] > 0 && info[10] <= 8 ? 3 << info[10] : 0);
		int bits = LittleEndian.getShort(info, 14);
		int colors = LittleEndian.getInt(info, 32);
		int masks = size == 40 && LittleEndian.getInt(info, 16) == 3 ? 12 : 0;
		return size + masks + 4 * (colors != 0 ? colors : bits > 0 && bits <= 8 ? 1 << bits : 0);
	}
}
