/*
 * Holds a picture store entry with a fixed 36-byte body: two type bytes, a 16-byte id, a short,
 * three ints and four single bytes. Any bytes after those are kept unparsed in efv. Reading and
 * writing use the same offsets from the body start. The record size is 44 plus the trailing
 * length, so changing efv changes the size that b writes and getRecordSize reports.
 */
package org.apache.poi.a;

import org.apache.poi.util.LittleEndian;

/**
 * A picture store entry (id -4089): the picture types, its 16-byte id, its size, its reference
 * count and its offset in the pictures stream. The instance holds the picture type.
 */
public class c extends w {

    private byte eeP;
    private byte eeQ;
    private byte[] efm = new byte[16];
    /**
     * Stored at body offset 18. A new entry starts with 0x00FF until a read replaces it.
     */
    private short efn = 0x00FF;
    private int efo;
    private int efp;
    private int efq;
    private byte efr;
    private byte efs;
    private byte eft;
    private byte efu;
    /**
     * The trailing bytes after the fixed 36; their length sets the body length on write.
     */
    private byte[] efv = new byte[0];

    public c() {
        super((short) -4089);
        W((short) 0x0002);
    }

    @Override
    public int a(byte[] data, int offset, a factory) {
        int length = m(data, offset);
        int pos = offset + 8;
        this.eeP = data[pos];
        this.eeQ = data[pos + 1];
        System.arraycopy(data, pos + 2, this.efm, 0, 16);
        this.efn = LittleEndian.O(data, pos + 18);
        this.efo = LittleEndian.Q(data, pos + 20);
        this.efp = LittleEndian.Q(data, pos + 24);
        this.efq = LittleEndian.Q(data, pos + 28);
        this.efr = data[pos + 32];
        this.efs = data[pos + 33];
        this.eft = data[pos + 34];
        this.efu = data[pos + 35];
        // Any name and embedded picture follow the fixed 36 bytes and are kept as they are.
        int rest = Math.max(0, Math.min(length, data.length - pos) - 36);
        // For example, a header length of 100 with the whole body in the buffer gives rest = 64.
        // If only 50 body bytes are present, rest is 14. A length under 36 gives 0.
        this.efv = new byte[rest];
        System.arraycopy(data, pos + 36, this.efv, 0, rest);
        // Returns the header's length even when fewer bytes were kept, so the next record is read
        // where the header says it starts.
        return 8 + length;
    }

    /**
     * The body length passed is 36 plus the trailing bytes, matching the value returned and
     * getRecordSize.
     */
    @Override
    public int b(int offset, byte[] data) {
        a(data, offset, 36 + this.efv.length);
        int pos = offset + 8;
        data[pos] = this.eeP;
        data[pos + 1] = this.eeQ;
        System.arraycopy(this.efm, 0, data, pos + 2, 16);
        LittleEndian.a(data, pos + 18, this.efn);
        LittleEndian.r(data, pos + 20, this.efo);
        LittleEndian.r(data, pos + 24, this.efp);
        LittleEndian.r(data, pos + 28, this.efq);
        data[pos + 32] = this.efr;
        data[pos + 33] = this.efs;
        data[pos + 34] = this.eft;
        data[pos + 35] = this.efu;
        System.arraycopy(this.efv, 0, data, pos + 36, this.efv.length);
        return 44 + this.efv.length;
    }

    @Override
    public int getRecordSize() {
        return 44 + this.efv.length;
    }

    public byte aGB() {
        return this.eeP;
    }

    public void A(byte blipType) {
        this.eeP = blipType;
    }

    public byte aGC() {
        return this.eeQ;
    }

    public void B(byte blipType) {
        this.eeQ = blipType;
    }

    /**
     * Returns the stored array itself, so writing into it changes the entry.
     */
    public byte[] aGD() {
        return this.efm;
    }

    /**
     * Copies at most 16 bytes into the existing id. A shorter array leaves the remaining bytes as
     * they were, and null changes nothing.
     */
    public void N(byte[] uid) {
        if (uid != null) {
            System.arraycopy(uid, 0, this.efm, 0, Math.min(16, uid.length));
        }
    }

    public int getSize() {
        return this.efo;
    }

    public void setSize(int size) {
        this.efo = size;
    }

    public int aGH() {
        return this.efp;
    }

    public void xS(int ref) {
        this.efp = ref;
    }

    public int getOffset() {
        return this.efq;
    }

    public void setOffset(int offset) {
        this.efq = offset;
    }
}
