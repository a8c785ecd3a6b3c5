/*
 * Memory-area tokens read from formula bytes. Each keeps its id, a four-byte reserved field and
 * the length of the subexpression it covers. tMemFunc has no reserved field, so it takes three
 * bytes instead of seven. The same test on the base id picks the layout for reading, sizing and
 * writing. These tokens render as empty text.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tMemArea, tMemErr, tMemNoMem and tMemFunc: they mark a reference subexpression of the given
 * length that follows them. They do not change the value of the formula.
 */
public final class MemPtg extends as {

    public static final byte sidArea = 0x26;
    public static final byte sidErr = 0x27;
    public static final byte sidNoMem = 0x28;
    public static final byte sidFunc = 0x29;

    private final byte id;
    private final int reserved;
    private final int lenRefSubexpression;

    MemPtg(byte[] data, int pos) {
        id = data[pos];
        // Masking with 0x1F and setting 0x20 removes the class bits, so 0x29, 0x49 and 0x69 all
        // select the short form.
        if ((id & 0x1F | 0x20) == sidFunc) {
            reserved = 0;
            lenRefSubexpression = LittleEndian.getUShort(data, pos + 1);
        } else {
            reserved = LittleEndian.getInt(data, pos + 1);
            lenRefSubexpression = LittleEndian.getUShort(data, pos + 5);
        }
    }

    public int getLenRefSubexpression() {
        return lenRefSubexpression;
    }

    @Override
    public int getSize() {
        return (id & 0x1F | 0x20) == sidFunc ? 3 : 7;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        // The class bits come from getPtgClass, which the reader set from the original id, so 0x49
        // is written back as 0x49.
        array[offset] = (byte) ((id & 0x1F | 0x20) + getPtgClass());
        if ((id & 0x1F | 0x20) == sidFunc) {
            LittleEndian.putUShort(array, offset + 1, lenRefSubexpression);
        } else {
            LittleEndian.putInt(array, offset + 1, reserved);
            LittleEndian.putUShort(array, offset + 5, lenRefSubexpression);
        }
    }

    @Override
    public String toFormulaString() {
        return "";
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_REF;
    }
}
