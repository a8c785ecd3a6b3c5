/*
 * Decodes one path point from an array record: two little-endian values of 2 bytes each when 4
 * bytes were fetched, two of 4 bytes each when 8 were fetched, and null for any other size.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

class PointElementFactory extends ArrayElementFactory
{
    @Override
    ArrayElement readFrom(byte data[], int start, int fetched)
    {
        PointElement2 element = null;
        if (fetched == 4)
        {
            int x = ((data[start] & 0x00FF) << 0) | ((data[start + 1] & 0x00FF) << 8);
            // Here fetched / 2 is 2, so y starts two bytes in; the bytes 10 00 20 00 give x = 16
            // and y = 32.
            int y = ((data[start + fetched / 2] & 0x00FF) << 0) | ((data[start + fetched / 2 + 1] & 0x00FF) << 8);
            element = new PointElement2(x, y);
        }
        else if (fetched == 8)
        {
            int x = ((data[start] & 0x000000FF) << 0) | ((data[start + 1] & 0x000000FF) << 8) | ((data[start + 2] & 0x000000FF) << 16) | ((data[start + 3] & 0x000000FF) << 24);
            int y = ((data[start + 4] & 0x000000FF) << 0) | ((data[start + 5] & 0x000000FF) << 8) | ((data[start + 6] & 0x000000FF) << 16) | ((data[start + 7] & 0x000000FF) << 24);
            element = new PointElement2(x, y);
        }
        return element;
    }
}
