/*
 * Pairs a format index with its format string, both fixed once built. serialize writes the index,
 * a 2-byte character count, a width flag and then the characters as 8-bit or 16-bit. isWide picks
 * the width, and getRecordSize calls it too, so the size matches the bytes written.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * FORMAT (0x41E): a number format string of the workbook and its index.
 */
public final class FormatRecord extends Record {

    public static final short sid = 0x41E;

    private final int indexCode;
    private final String formatString;

    public FormatRecord(int indexCode, String formatString) {
        this.indexCode = indexCode;
        this.formatString = formatString;
    }

    public FormatRecord(RecordInputStream in) {
        indexCode = in.readUShort();
        formatString = in.readString();
    }

    public int getIndexCode() {
        return indexCode;
    }

    public String getFormatString() {
        return formatString;
    }

    /**
     * Wide once any character is above 0xFF; otherwise every character fits in one byte.
     */
    private boolean isWide() {
        for (int i = 0; i < formatString.length(); i++) {
            if (formatString.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        int size = getRecordSize();
        boolean wide = isWide();
        LittleEndian.putShort(data, offset, sid);
        LittleEndian.putShort(data, offset + 2, (short) (size - 4));
        LittleEndian.putUShort(data, offset + 4, indexCode);
        // The count is in characters, not bytes, so it is the same for both widths.
        LittleEndian.putUShort(data, offset + 6, formatString.length());
        data[offset + 8] = (byte) (wide ? 1 : 0);
        int pos = offset + 9;
        for (int i = 0; i < formatString.length(); i++) {
            if (wide) {
                LittleEndian.putShort(data, pos, (short) formatString.charAt(i));
                pos += 2;
            } else {
                data[pos++] = (byte) formatString.charAt(i);
            }
        }
        return size;
    }

    @Override
    public int getRecordSize() {
        // 4 header + 2 index + 2 count + 1 flag = 9; e.g. a 4-character string gives 13 narrow, or
        // 17 wide.
        return 9 + formatString.length() * (isWide() ? 2 : 1);
    }

    @Override
    public short getSid() {
        return sid;
    }
}
