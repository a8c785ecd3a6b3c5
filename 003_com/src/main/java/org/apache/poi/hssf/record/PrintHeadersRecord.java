/*
 * Holds one 16-bit flag word read from the stream. gt sets or clears only its lowest bit.
 * serialize writes the whole word back, so any other bits read from the stream are kept.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * PRINTHEADERS: whether row and column headings are printed.
 */
public final class PrintHeadersRecord extends Record {

    public static final short sid = 0x2A;

    /** 1 to print them */
    private short field_1_print_headers;

    public PrintHeadersRecord() {
    }

    public PrintHeadersRecord(RecordInputStream in) {
        field_1_print_headers = in.readShort();
    }

    /** turns printing of headings on or off */
    public void gt(boolean value) {
        // Sets or clears bit 0 alone: a stored 0x0001 becomes 0x0000 for false, and a stored
        // 0x0004 becomes 0x0005 for true.
        field_1_print_headers = (short) (value ? field_1_print_headers | 0x1 : field_1_print_headers & ~0x1);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_print_headers);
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
    public PrintHeadersRecord aUk() {
        PrintHeadersRecord rec = new PrintHeadersRecord();
        rec.field_1_print_headers = field_1_print_headers;
        return rec;
    }

}
