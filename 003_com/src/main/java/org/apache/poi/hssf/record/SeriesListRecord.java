/*
 * Keeps a list of 16-bit series numbers and writes it as a record whose body is a count followed
 * by the numbers. The stream constructor sizes the array from the count it reads first. serialize
 * writes that count and then each number, and getRecordSize grows by two bytes per entry so the
 * two stay in step.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * SERAUXTREND: the series a chart group or trend line uses, by index.
 */
public final class SeriesListRecord extends Record {

    public static final short sid = 0x1016;

    private short[] field_1_seriesNumbers;

    public SeriesListRecord() {
        field_1_seriesNumbers = new short[0];
    }

    public SeriesListRecord(RecordInputStream in) {
        int count = in.eV();
        field_1_seriesNumbers = new short[count];
        for (int i = 0; i < count; i++) {
            field_1_seriesNumbers[i] = in.readShort();
        }
    }

    public SeriesListRecord(short[] seriesNumbers) {
        // The given array is stored itself, not a copy, so later changes the caller makes to it
        // show up in the record.
        field_1_seriesNumbers = seriesNumbers;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, (short) field_1_seriesNumbers.length);
        for (int i = 0; i < field_1_seriesNumbers.length; i++) {
            LittleEndian.putShort(data, 6 + i * 2 + offset, field_1_seriesNumbers[i]);
        }
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // Three series give 4 + 2 + 3 * 2 = 12 bytes, and an empty list gives 6.
        return 4 + 2 + field_1_seriesNumbers.length * 2;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public SeriesListRecord aUk() {
        SeriesListRecord rec = new SeriesListRecord();
        // Cloning keeps the new record from sharing its array with this one.
        rec.field_1_seriesNumbers = field_1_seriesNumbers == null ? null : field_1_seriesNumbers.clone();
        return rec;
    }

}
