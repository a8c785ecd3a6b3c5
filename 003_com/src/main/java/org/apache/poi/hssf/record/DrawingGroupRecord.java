/*
 * Keeps the record body as one opaque byte array and writes it back unchanged after a 4-byte
 * header of sid and body length; the size grows with the array, and aUk clones the array so the
 * copy and the original do not share bytes.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * MSODRAWINGGROUP: the drawing data (Escher records) that the shapes of all sheets share, such as pictures.
 */
public final class DrawingGroupRecord extends Record {

    public static final short sid = 0xEB;

    private byte[] field_1_data;

    public DrawingGroupRecord() {
        field_1_data = new byte[0];
    }

    public DrawingGroupRecord(byte[] data) {
        // The array is stored as given, not copied, so later changes to it show in this record.
        field_1_data = data;
    }

    public DrawingGroupRecord(RecordInputStream in) {
        field_1_data = in.bcm();
    }

    /**
     * @return the body
     */
    public byte[] aUq() {
        return field_1_data;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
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
    public DrawingGroupRecord aUk() {
        return new DrawingGroupRecord(field_1_data.clone());
    }
}
