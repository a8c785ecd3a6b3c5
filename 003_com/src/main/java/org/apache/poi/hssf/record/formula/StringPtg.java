/*
 * A text constant token made of the id, a length byte, an option byte whose low bit marks two
 * bytes per character, and then the characters. The public constructor picks the wide form when
 * any character is above 0xFF, while the reading constructor takes the form from the option byte.
 * getSize and writeBytes follow the same flag, so the size is 3 plus the length, with the length
 * doubled when wide.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * A text constant, as in ="abc".
 */
public final class StringPtg extends as {

    public static final byte sid = 0x17;

    private final String value;
    private final boolean wide;

    public StringPtg(String value) {
        // The length must fit the single length byte, so a 256-character string throws.
        if (value.length() > 255)
            throw new IllegalArgumentException("String literals in formulas can't be bigger than 255 characters ASCII");
        this.value = value;
        boolean w = false;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 0xFF)
                w = true;
        }
        wide = w;
    }

    StringPtg(byte[] data, int pos) {
        int length = data[pos + 1] & 0xFF;
        // Only the low bit of the option byte is read.
        wide = (data[pos + 2] & 0x01) != 0;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            if (wide)
                sb.append((char) LittleEndian.getUShort(data, pos + 3 + 2 * i));
            else
                sb.append((char) (data[pos + 3 + i] & 0xFF));
        }
        value = sb.toString();
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean isBaseToken() {
        return true;
    }

    @Override
    public int getSize() {
        // "abc" takes 3 + 3 = 6 bytes in the narrow form and 3 + 6 = 9 bytes in the wide form.
        return 3 + value.length() * (wide ? 2 : 1);
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = sid;
        array[offset + 1] = (byte) value.length();
        array[offset + 2] = (byte) (wide ? 1 : 0);
        for (int i = 0; i < value.length(); i++) {
            if (wide)
                LittleEndian.putShort(array, offset + 3 + 2 * i, (short) value.charAt(i));
            else
                array[offset + 3 + i] = (byte) value.charAt(i);
        }
    }

    @Override
    public String toFormulaString() {
        // Inner quotes are doubled as in formula text, so a"b renders as "a""b".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_VALUE;
    }
}
