package com.fenlerel.office.word.convert.doc.escher.document;

/**
 * Factory class for ShapeFlagsRecord
 */
class ShapeFlagsRecordFactory extends ArrayElementFactory
{
	/**
	 * parses 1 ShapeFlagsRecord from the byte array
	 * @param offset offset index to read from
	 * @param size the size of the record
	 */
	ArrayElement readFrom(byte[] data, int offset, int size)
	{
		assert size == 8;
		
        boolean f5 = false;
        boolean f6 = false;
        boolean f7 = false;
		
        if((data[offset + 1] & 0x20) > 0)
            f5 = true;
        if((data[offset + 1] & 0x40) > 0)
            f6 = true;
        if((data[offset + 1] & 0x80) > 0)
            f7 = true;

        // The instance is byte 0 plus the low five bits of byte 1. For example, bytes 0x34 0xA2
        // give instance 0x234 with f5 and f7 set.
        short flags = (short)((data[offset + 0] & 0xFF) | ((data[offset + 1] & 0x1F) << 8));
        // Each value is an unsigned 16-bit little-endian number in the range 0..65535.
        int i = data[offset + 2] & 0xFF;
        i = i | ((data[offset + 3] & 0xFF) << 8);
        int j = data[offset + 4] & 0xFF;
        j = j | ((data[offset + 5] & 0xFF) << 8);
        int k = data[offset + 6] & 0xFF;
        k = k | ((data[offset + 7] & 0xFF) << 8);

		return new ShapeFlagsRecord(flags, i, j, k, f5, f6, f7);
	}
};
