/*
 * Holds one 16-bit category value and writes it as a 6-byte record of sid, body length 2 and the
 * value, little-endian; aUk returns a new record with the same value.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * DEFAULTTEXT: which data labels the next TEXT record is the default for.
 */
public final class DefaultDataLabelTextPropertiesRecord extends Record {

    public static final short sid = 0x1024;

    /** 0 labels without values, 1 all, 2 hidden, 3 data table */
    private short field_1_categoryDataType;

    /**
     * Without a setter call or a stream to read from, the category stays 0.
     */
    public DefaultDataLabelTextPropertiesRecord() {
    }

    public DefaultDataLabelTextPropertiesRecord(RecordInputStream in) {
        field_1_categoryDataType = in.readShort();
    }

    public void setCategoryDataType(short value) {
        field_1_categoryDataType = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        // The value is written exactly as stored; setCategoryDataType accepts any short, so the
        // stored value is not limited to the four codes listed on the field.
        LittleEndian.putShort(data, 4 + offset, field_1_categoryDataType);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public DefaultDataLabelTextPropertiesRecord aUk() {
        DefaultDataLabelTextPropertiesRecord rec = new DefaultDataLabelTextPropertiesRecord();
        rec.field_1_categoryDataType = field_1_categoryDataType;
        return rec;
    }

}
