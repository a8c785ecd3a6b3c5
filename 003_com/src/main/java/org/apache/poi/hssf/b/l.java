/*
 * Decodes a cell range from a reference token whose first byte selects one of four layouts,
 * filling a b rectangle through its setters. An unknown first byte, a null array or a length below
 * the layout's minimum leaves every field at -1.
 */
package org.apache.poi.hssf.b;

/**
 * Reads a cell range from the bytes of a formula reference token.
 */
public class l {

	public static b L(byte[] bts, int len) {
		b rectangle = new b(-1, -1, -1, -1);

		if (len > 0 && bts != null) {
			switch (bts[0]) {
			case 36:
				d(rectangle, bts, len);
				break;
			case 37:
				c(rectangle, bts, len);
				break;
			case 58:
				b(rectangle, bts, len);
				break;
			case 59:
				a(rectangle, bts, len);
				break;
			}
		}
		return rectangle;
	}

	private static void d(b rectangle, byte[] bts, int len) {
		if (len >= 5) {
			// The row is little-endian in bytes 1-2 and the single column is in byte 3, so {36, 5,
			// 0, 2, 0} gives row 5, column 2 for both corners.
			int row = bts[2] << 8 | bts[1] & 0xff;
			rectangle.CE(row);
			rectangle.CF(row);
			rectangle.Ct(bts[3] & 0xff);
			rectangle.Cu(bts[3] & 0xff);
		}
	}

	private static void c(b rectangle, byte[] bts, int len) {
		if (len >= 9) {
			// Columns are read only from bytes 5 and 7, the low bytes of their two-byte fields.
			rectangle.CE(bts[2] << 8 | bts[1] & 0xff);
			rectangle.CF(bts[4] << 8 | bts[3] & 0xff);
			rectangle.Ct(bts[5] & 0xff);
			rectangle.Cu( bts[7] & 0xff);
		}
	}

	private static void b(b rectangle, byte[] bts, int len) {
		if (len >= 7) {
			rectangle.FV(bts[2] << 8 | bts[1] & 0xff);
			int row = bts[4] << 8 | bts[3] & 0xff;
			rectangle.CE(row);
			rectangle.CF(row);
			rectangle.Ct(bts[5] & 0xff);
			rectangle.Cu(bts[5] & 0xff);
		}
	}

	private static void a(b rectangle, byte[] bts, int len) {
		if (len >= 11) {
			// The (0 & 0xff) term adds nothing, so the value passed to FV comes from bytes 1-2
			// only.
			rectangle.FV(((0 & 0xff) << 8 | bts[2] & 0xff) << 8 | bts[1] & 0xff);
			rectangle.CE(((0 & 0xff) << 8 | bts[4] & 0xff) << 8 | bts[3] & 0xff);
			rectangle.CF(((0 & 0xff) << 8 | bts[6] & 0xff) << 8 | bts[5] & 0xff);
			rectangle.Ct((0 & 0xff) << 8 | bts[7] & 0xff);
			rectangle.Cu((0 & 0xff) << 8 | bts[9] & 0xff);
		}
	}

}
