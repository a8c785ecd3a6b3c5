package com.fenlerel.office.word.convert.doc.escher.document;

/**
 * One vertex of a path-info array. It is always serialized as 8 bytes, even when it was read from
 * a 4-byte entry.
 */
public class PointElement2 extends ArrayElement
{
    public static PointElementFactory ELEMENT_FACTORY = new PointElementFactory();

    public int x;
    public int y;


    public PointElement2(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns the element size in bytes
     * @return The element size in bytes
     */
    @Override
    short getRecordSize()
    {
        // Must equal the number of bytes writeTo produces.
        return 8;
    }

    /**
     * Writes the point as two little-endian 32-bit integers.
     * @param array The array to hold the serialized data
     * @param start The start position of the record
     */
    @Override
    void writeTo(byte[] array, int start)
    {
        array[start++] = (byte)((x & 0x000000FF) >> 0);
        array[start++] = (byte)((x & 0x0000FF00) >> 8);
        array[start++] = (byte)((x & 0x00FF0000) >> 16);
        // The byte cast keeps only the low 8 bits, so sign extension from >> on a negative value
        // does not affect the output.
        array[start++] = (byte)((x & 0xFF000000) >> 24);
        array[start++] = (byte)((y & 0x000000FF) >> 0);
        array[start++] = (byte)((y & 0x0000FF00) >> 8);
        array[start++] = (byte)((y & 0x00FF0000) >> 16);
        array[start++] = (byte)((y & 0xFF000000) >> 24);
    }

    @Override
    public String toString() {
        return x + " "  + y;
    }
}
