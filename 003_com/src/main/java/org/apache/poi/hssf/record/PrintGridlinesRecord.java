/*
 * Holds one 16-bit flag word read from the stream. gs sets or clears only its lowest bit.
 * serialize writes the whole word back, so any other bits read from the stream are kept.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * PRINTGRIDLINES: whether gridlines are printed.
 */
public final class PrintGridlinesRecord extends Record {

    public static final short sid = 0x2B;

    /** 1 to print them */
    private short field_1_print_gridlines;

    public PrintGridlinesRecord() {
    }

    public PrintGridlinesRecord(RecordInputStream in) {
        field_1_print_gridlines = in.readShort();
    }

    /** turns printing of gridlines on or off */
    public void gs(boolean value) {
        // Sets or clears bit 0 without touching the other bits: a stored 0x0002 becomes 0x0003 for
        // true and stays 0x0002 for false.
        field_1_print_gridlines = (short) (value ? field_1_print_gridlines | 0x1 : field_1_print_gridlines & ~0x1);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_print_gridlines);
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
    public PrintGridlinesRecord aUk() {
        PrintGridlinesRecord rec = new PrintGridlinesRecord();
        rec.field_1_print_gridlines = field_1_print_gridlines;
        return rec;
    }

}
