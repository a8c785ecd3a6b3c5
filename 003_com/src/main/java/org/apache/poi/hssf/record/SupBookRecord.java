package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SUPBOOK (0x1AE): a workbook that references point into: this workbook itself, the add-in
 * functions, or another file. Only the first two kinds are built here; others are kept as read.
 */
public final class SupBookRecord extends Record {

    public static final short sid = 0x1AE;

    private static final int TAG_INTERNAL = 0x0401;
    private static final int TAG_ADD_IN = 0x3A01;

    private final int numberOfSheets;
    private final byte[] rest;

    private SupBookRecord(int numberOfSheets, int tag) {
        this.numberOfSheets = numberOfSheets;
        this.rest = new byte[2];
        LittleEndian.putUShort(rest, 0, tag);
    }

    public SupBookRecord(RecordInputStream in) {
        numberOfSheets = in.readUShort();
        rest = in.bcm();
    }

    /** The SUPBOOK of this workbook's own sheets. */
    public static SupBookRecord createInternalReferences(int numberOfSheets) {
        return new SupBookRecord(numberOfSheets, TAG_INTERNAL);
    }

    /** The SUPBOOK of the add-in functions. */
    public static SupBookRecord createAddInFunctions() {
        return new SupBookRecord(1, TAG_ADD_IN);
    }

    public boolean isInternalReferences() {
        return rest.length == 2 && LittleEndian.getUShort(rest, 0) == TAG_INTERNAL;
    }

    public boolean isAddInFunctions() {
        return rest.length == 2 && LittleEndian.getUShort(rest, 0) == TAG_ADD_IN;
    }

    public int getNumberOfSheets() {
        return numberOfSheets;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, offset, sid);
        LittleEndian.putShort(data, offset + 2, (short) (2 + rest.length));
        LittleEndian.putUShort(data, offset + 4, numberOfSheets);
        System.arraycopy(rest, 0, data, offset + 6, rest.length);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 6 + rest.length;
    }

    @Override
    public short getSid() {
        return sid;
    }
}
