/*
 * Keeps the SAVERECALC flag word: it is read from 2 body bytes, changed one bit at a time with gA,
 * written after a 4-byte header and copied by aUk.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SAVERECALC: whether formulas are recalculated before the workbook is saved.
 */
public final class SaveRecalcRecord extends Record {

    public static final short sid = 0x5F;

    /** 1 to recalculate */
    private short field_1_recalc;

    public SaveRecalcRecord() {
    }

    public SaveRecalcRecord(RecordInputStream in) {
        field_1_recalc = in.readShort();
    }

    /** turns recalculation before saving on or off */
    public void gA(boolean value) {
        // Only bit 0 changes, so other bits read from the stream are kept; for example 0x0003 with
        // false gives 0x0002, and 0x0000 with true gives 0x0001.
        field_1_recalc = (short) (value ? field_1_recalc | 0x1 : field_1_recalc & ~0x1);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_recalc);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // A 6-byte record: the header plus one short.
        return 4 + 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public SaveRecalcRecord aUk() {
        SaveRecalcRecord rec = new SaveRecalcRecord();
        rec.field_1_recalc = field_1_recalc;
        return rec;
    }

}
