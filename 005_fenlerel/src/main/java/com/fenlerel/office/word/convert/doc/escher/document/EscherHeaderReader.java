/*
 * Decodes an eight-byte record header from a byte array into a FormulaEntry. Three flag bits come
 * from the top of byte 1, and rt joins byte 0 with the low five bits of byte 1. bid,
 * countProperties and totalSize are each read as 16-bit little-endian values.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

class EscherHeaderReader extends ArrayElementFactory {

    @Override
    ArrayElement readFrom(byte[] bArray, int nOffset, int nRecordSize) {
        assert(nRecordSize == 8);
        
        // Example: bytes 0x34, 0xA5 give rt 0x0534, and from 0xA5 give fContainer and fDeleted set
        // but fCollapsed clear.
        boolean fContainer = (bArray[nOffset+1] & 0x20) > 0;
        boolean fCollapsed = (bArray[nOffset+1] & 0x40) > 0;
        boolean fDeleted   = (bArray[nOffset+1] & 0x80) > 0;

        short rt = 
            (short) (((bArray[nOffset+0] & 0xFF) ) |
                     ((bArray[nOffset+1] & 0x1F) << 8));

        int bid =
            ((bArray[nOffset+2] & 0xFF) ) |
            ((bArray[nOffset+3] & 0xFF) << 8);

        int countProperties = 
            ((bArray[nOffset+4] & 0xFF) ) |
            ((bArray[nOffset+5] & 0xFF) << 8);

        int totalSize =
            ((bArray[nOffset+6] & 0xFF) ) |
            ((bArray[nOffset+7] & 0xFF) << 8);

        return
            new FormulaEntry(
                rt, bid, countProperties, totalSize,
                fContainer, fCollapsed, fDeleted);
    }
}
