package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * WSBOOL: sheet options: outline symbols, fit to page and the like.
 */
public final class WSBoolRecord extends Record {

    public static final short sid = 0x81;

    /** bit 0 automatic page breaks shown, bit 4 dialog sheet, bit 5 outline styles, bit 6 summary rows below, bit 7 summary columns right */
    private byte field_1_wsbool;

    /** bit 0 fit to page, bit 2 outline symbols shown, bit 6 alternate expression evaluation, bit 7 alternate formula entry */
    private byte field_2_wsbool;

    public WSBoolRecord() {
    }

    public WSBoolRecord(RecordInputStream in) {
        byte[] data = in.bcm();
        field_1_wsbool = data.length > 1 ? data[1] : 0;
        field_2_wsbool = data[0];
    }

    /** sets the first option byte */
    public void ad(byte value) {
        field_1_wsbool = value;
    }

    /** sets the second option byte */
    public void ae(byte value) {
        field_2_wsbool = value;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) 2);
        data[4 + offset] = field_2_wsbool;
        data[5 + offset] = field_1_wsbool;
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
    public WSBoolRecord aUk() {
        WSBoolRecord rec = new WSBoolRecord();
        rec.field_1_wsbool = field_1_wsbool;
        rec.field_2_wsbool = field_2_wsbool;
        return rec;
    }

}
