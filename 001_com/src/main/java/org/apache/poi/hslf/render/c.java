package org.apache.poi.hslf.render;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
		LittleEndian.E(bitmapHeader, 10, 2);
		// The header is read first, followed by the picture body from the parent.
		return new SequenceInputStream(new ByteArrayInputStream(bitmapHeader), super.aop());
	}
}
