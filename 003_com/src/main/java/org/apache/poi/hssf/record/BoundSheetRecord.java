/*
 * Holds one sheet entry. The stream constructor reads a 4-byte BOF position, 2 option bytes, a
 * one-byte name length, a flags byte and then the name, and serialize writes the same layout. The
 * options hold visibility in bits 0-1 and the sheet type in the high byte. Both getRecordSize and
 * serialize call isWide, so the chosen name width always agrees between them.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * BOUNDSHEET (0x85): one sheet of the workbook: the stream position of its BOF, its visibility,
 * its type and its name.
 */
public final class BoundSheetRecord extends Record {

    public static final short sid = 0x85;

    private int positionOfBof;
    private int options;
    private String sheetname;

    public BoundSheetRecord(String sheetname) {
        this.sheetname = sheetname;
    }

    public BoundSheetRecord(RecordInputStream in) {
        positionOfBof = in.readInt();
        options = in.readUShort();
        // The length is masked to read as unsigned, so it runs from 0 to 255.
        int length = in.readByte() & 0xFF;
        // Bit 0 of the flags picks which stream reader decodes the name; serialize writes 1 there
        // only for wide names.
        int flags = in.readByte();
        sheetname = (flags & 0x01) == 0 ? in.Dj(length) : in.Di(length);
    }

    public int getPositionOfBof() {
        return positionOfBof;
    }

    public void setPositionOfBof(int pos) {
        positionOfBof = pos;
    }

    public String getSheetname() {
        return sheetname;
    }

    public void setSheetname(String name) {
        sheetname = name;
    }

    /** 0 visible, 1 hidden, 2 very hidden. */
    public int getVisibility() {
        return options & 0x03;
    }

    public void setVisibility(int visibility) {
        // Only bits 0-1 change. For example, options 0x0201 with visibility 2 gives 0x0202.
        options = (options & ~0x03) | (visibility & 0x03);
    }

    /** Whether the sheet is a chart sheet. */
    public boolean isChartSheet() {
        return ((options >> 8) & 0xFF) == 0x02;
    }

    public void setChartSheet(boolean chart) {
        // This replaces the whole high byte and keeps the low byte. For example, 0x0201 set to
        // false gives 0x0001.
        options = (options & 0xFF) | (chart ? 0x0200 : 0);
    }

    /**
     * A single character above 0xFF makes the whole name two bytes per character.
     */
    private boolean isWide() {
        for (int i = 0; i < sheetname.length(); i++) {
            if (sheetname.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        int size = getRecordSize();
        boolean wide = isWide();
        LittleEndian.putShort(data, offset, sid);
        LittleEndian.putShort(data, offset + 2, (short) (size - 4));
        LittleEndian.putInt(data, offset + 4, positionOfBof);
        LittleEndian.putUShort(data, offset + 8, options);
        data[offset + 10] = (byte) sheetname.length();
        data[offset + 11] = (byte) (wide ? 1 : 0);
        int pos = offset + 12;
        for (int i = 0; i < sheetname.length(); i++) {
            if (wide) {
                LittleEndian.putShort(data, pos, (short) sheetname.charAt(i));
                pos += 2;
            } else {
                data[pos++] = (byte) sheetname.charAt(i);
            }
        }
        return size;
    }

    @Override
    public int getRecordSize() {
        // For example, "Sheet1" gives 12 + 6 = 18, or 12 + 12 = 24 if it holds any character above
        // 0xFF.
        return 12 + sheetname.length() * (isWide() ? 2 : 1);
    }

    @Override
    public short getSid() {
        return sid;
    }
}
