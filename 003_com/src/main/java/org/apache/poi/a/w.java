package org.apache.poi.a;

import org.apache.poi.a_2;
import org.apache.poi.util.LittleEndian;

/**
 * A drawing record: an 8-byte header (options, record id, body length) and its body. The low four
 * option bits are the version, 0xF for containers; the upper twelve are the instance.
 */
public abstract class w extends a_2 {

    public static final int HEADER_SIZE = 8;

    private short eeK;
    private short eeL;

    protected w() {
    }

    protected w(short recordId) {
        this.eeL = recordId;
    }

    /**
     * Reads the record from data at offset and returns the number of bytes it took, header
     * included.
     */
    public abstract int a(byte[] data, int offset, a factory);

    /**
     * Writes the record, header included, at offset and returns the number of bytes written.
     */
    public abstract int b(int offset, byte[] data);

    /**
     * The serialized size, header included.
     */
    public abstract int getRecordSize();

    /**
     * Reads the options and id of the header at offset and returns the body length.
     */
    protected int m(byte[] data, int offset) {
        this.eeK = LittleEndian.O(data, offset);
        // A zero id in the header leaves the record's own id, as for anchors built from a blank
        // header.
        short recordId = LittleEndian.O(data, offset + 2);
        if (recordId != 0) {
            this.eeL = recordId;
        }
        return LittleEndian.Q(data, offset + 4);
    }

    /**
     * Writes the header for a body of the given length at offset.
     */
    protected void a(byte[] data, int offset, int bodyLength) {
        LittleEndian.a(data, offset, this.eeK);
        LittleEndian.a(data, offset + 2, getRecordId());
        LittleEndian.r(data, offset + 4, bodyLength);
    }

    @Override
    public short getRecordId() {
        return this.eeL;
    }

    public void X(short recordId) {
        this.eeL = recordId;
    }

    public short akZ() {
        return this.eeK;
    }

    public void W(short options) {
        this.eeK = options;
    }

    /**
     * The instance, from the upper twelve option bits.
     */
    public short afF() {
        return (short) ((this.eeK >> 4) & 0x0FFF);
    }

    public void xR(int instance) {
        this.eeK = (short) ((this.eeK & 0x000F) | (instance << 4));
    }

    public boolean isContainer() {
        return (this.eeK & 0x000F) == 0x000F;
    }

    public byte[] aGA() {
        byte[] data = new byte[getRecordSize()];
        b(0, data);
        return data;
    }

    public String toString() {
        return getClass().getName() + " id=0x" + Integer.toHexString(getRecordId() & 0xFFFF)
            + " options=0x" + Integer.toHexString(this.eeK & 0xFFFF) + " size=" + getRecordSize();
    }
}
