/*
 * Parses one point record of an escher point array into an EscherPoint, choosing the layout from
 * the record length.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

class PointReader extends ArrayElementFactory {

	/**
	 * A 4-byte record holds two unsigned 16-bit little-endian values, so bytes 0x34 0x12 0xFF 0xFF
	 * give x 4660 and y 65535, not -1; an 8-byte record holds two signed 32-bit values; any other
	 * length returns null.
	 */
	@Override
	ArrayElement readFrom(byte[] buffer,int offset,int length) {
		EscherPoint point	= null;

		if(length == 2 * 2)
		{
			int x = ((buffer[offset] & 0xff) << 0) | ((buffer[offset+1] & 0xff) << 8);
			int y = ((buffer[offset + (length / 2)] & 0xff) << 0)
					| ((buffer[offset + (length / 2) + 1] & 0xff) << 8);

			point			= new EscherPoint(x, y);
		}else
		if(length == 2 * 4)
		{
			int x = ((buffer[offset] & 0xff) << 0) | ((buffer[offset+1] & 0xff) << 8) |
					((buffer[offset+2] & 0xff) << 16) | ((buffer[offset+3] & 0xff) << 24);
			int y = ((buffer[offset + 4] & 0xff) << 0)
					| ((buffer[offset + 5] & 0xff) << 8) | ((buffer[offset + 6] & 0xff) << 16) |
					((buffer[offset + 7] & 0xff) << 24);

			point			= new EscherPoint(x, y);
		}

		return point;
	}
}
