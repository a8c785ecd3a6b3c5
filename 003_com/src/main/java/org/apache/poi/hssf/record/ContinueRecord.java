/*
 * Wraps a raw byte body with no structure of its own. serialize writes its length and then the
 * bytes, and aUk clones the array so a copy shares no bytes.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * CONTINUE: the rest of a record whose body did not fit into 8224 bytes.
 */
public final class ContinueRecord extends Record {

    public static final short sid = 0x3C;

    private byte[] field_1_data;

    public ContinueRecord() {
        field_1_data = new byte[0];
    }

    public ContinueRecord(byte[] data) {
        // The array is kept without copying, so later changes to the caller's array appear in this
        // record.
        field_1_data = data;
    }

    public ContinueRecord(RecordInputStream in) {
        field_1_data = in.bcm();
    }

    /**
     * @return the body
     */
    public byte[] getData() {
        // This returns the stored array itself, so writes to it change what serialize emits.
        return field_1_data;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        // The body length comes straight from the array length.
        LittleEndian.putShort(data, 2 + offset, (short) field_1_data.length);
        System.arraycopy(field_1_data, 0, data, 4 + offset, field_1_data.length);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + field_1_data.length;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public ContinueRecord aUk() {
        return new ContinueRecord(field_1_data.clone());
    }
}
