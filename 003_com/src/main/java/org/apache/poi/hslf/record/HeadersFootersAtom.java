/*
 * Header and footer settings stored as a 4-byte body: a little-endian short format id at offset 0,
 * then a short bit mask at offset 2. The mask is read and changed through the f* constants.
 * setFlag rewrites only the mask and leaves the format id alone. writeOut always records a body
 * length of 4.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * Which headers and footers show: the date format and the flags 1 date, 2 today's date, 4 user
 * date, 8 slide number, 0x10 header, 0x20 footer.
 */
public class HeadersFootersAtom extends RecordAtom {

    public static final int fHasDate = 1;
    public static final int fHasTodayDate = 2;
    public static final int fHasUserDate = 4;
    public static final int fHasSlideNumber = 8;
    public static final int fHasHeader = 16;
    public static final int fHasFooter = 32;

    private byte[] header;
    private byte[] _data;

    public HeadersFootersAtom() {
        this.header = createAtomHeader(0, 0, RecordTypes.HeadersFootersAtom.typeID, 4);
        this._data = new byte[4];
    }

    protected HeadersFootersAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[4];
        // A body shorter than 4 bytes leaves the missing bytes zero, and extra bytes are dropped.
        System.arraycopy(source, start + 8, this._data, 0, Math.min(4, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.HeadersFootersAtom.typeID;
    }

    public int getFormatId() {
        return LittleEndian.O(this._data, 0);
    }

    public int getMask() {
        return LittleEndian.O(this._data, 2);
    }

    public boolean getFlag(int bit) {
        // True if any bit of the argument is set, so a combined mask such as fHasDate | fHasFooter
        // tests for either one.
        return (getMask() & bit) != 0;
    }

    public void setFlag(int bit, boolean value) {
        int mask = getMask();
        // Example: mask 0x09 (date and slide number) becomes 0x29 after setFlag(fHasFooter, true).
        // Clearing fHasDate then gives 0x28.
        mask = value ? mask | bit : mask & ~bit;
        // Only the low 16 bits are stored, so argument bits above 15 are dropped.
        LittleEndian.a(this._data, 2, (short) mask);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        // The length is fixed at 4, matching the body.
        LittleEndian.r(this.header, 4, 4);
        out.write(this.header);
        out.write(this._data);
    }
}
