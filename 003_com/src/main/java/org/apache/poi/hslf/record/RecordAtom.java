package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A record whose body is data.
 */
public abstract class RecordAtom extends Record {

    @Override
    public boolean isAnAtom() {
        return true;
    }

    @Override
    public Record[] getChildRecords() {
        return null;
    }

    /**
     * An 8-byte atom header for a body of length bytes.
     */
    protected byte[] createAtomHeader(int version, int instance, int type, int length) {
        byte[] header = new byte[8];
        LittleEndian.a(header, 0, (short) ((version & 0xF) | (instance << 4)));
        LittleEndian.a(header, 2, (short) type);
        LittleEndian.r(header, 4, length);
        return header;
    }

    /**
     * Bit number bit of the byte at offset.
     */
    protected boolean getFlag(byte[] data, int offset, int bit) {
        return (data[offset] & (1 << bit)) != 0;
    }

    protected void setFlag(byte[] data, int offset, int bit, boolean value) {
        if (value) {
            data[offset] |= (1 << bit);
        } else {
            data[offset] &= ~(1 << bit);
        }
    }
}
