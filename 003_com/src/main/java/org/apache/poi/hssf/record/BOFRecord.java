package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * BOF: the start of a workbook, sheet or chart substream.
 */
public final class BOFRecord extends Record {

    public static final short sid = 0x809;

    /** 0x600 for BIFF8 */
    private short field_1_version;

    /** 5 workbook, 0x10 sheet, 0x20 chart, 0x40 macro sheet */
    private short field_2_type;

    private short field_3_build;

    private short field_4_year;

    private int field_5_history;

    /** the lowest version that can read the file */
    private int field_6_rversion;

    /** the type of a workbook substream */

    public static final short TYPE_WORKBOOK = 0x05;

    /** the type of a sheet substream */

    public static final short TYPE_WORKSHEET = 0x10;

    /** the type of a chart substream */

    public static final short TYPE_CHART = 0x20;

    public BOFRecord() {
    }

    public BOFRecord(RecordInputStream in) {
        field_1_version = in.readShort();
        field_2_type = in.readShort();
        if (in.available() >= 2) {
            field_3_build = in.readShort();
        }
        if (in.available() >= 2) {
            field_4_year = in.readShort();
        }
        if (in.available() >= 4) {
            field_5_history = in.readInt();
        }
        if (in.available() >= 4) {
            field_6_rversion = in.readInt();
        }
    }

    /** sets the version */
    public void aJ(short value) {
        field_1_version = value;
    }

    /** sets the type */
    public void aK(short value) {
        field_2_type = value;
    }

    /** sets the build */
    public void aL(short value) {
        field_3_build = value;
    }

    /** sets the build year */
    public void aM(short value) {
        field_4_year = value;
    }

    /** sets the history flags */
    public void Co(int value) {
        field_5_history = value;
    }

    /** sets the lowest version */
    public void Cp(int value) {
        field_6_rversion = value;
    }

    public short getType() {
        return field_2_type;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_version);
        LittleEndian.putShort(data, 6 + offset, field_2_type);
        LittleEndian.putShort(data, 8 + offset, field_3_build);
        LittleEndian.putShort(data, 10 + offset, field_4_year);
        LittleEndian.putInt(data, 12 + offset, field_5_history);
        LittleEndian.putInt(data, 16 + offset, field_6_rversion);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 16;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public BOFRecord aUk() {
        BOFRecord rec = new BOFRecord();
        rec.field_1_version = field_1_version;
        rec.field_2_type = field_2_type;
        rec.field_3_build = field_3_build;
        rec.field_4_year = field_4_year;
        rec.field_5_history = field_5_history;
        rec.field_6_rversion = field_6_rversion;
        return rec;
    }

}
