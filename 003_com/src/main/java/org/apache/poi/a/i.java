package org.apache.poi.a;

/**
 * A record whose body is kept as raw bytes, such as the client data and client text box records
 * that hold slide show records.
 */
public class i extends w {

    private static final byte[] EMPTY = new byte[0];

    private byte[] eeM = EMPTY;

    /**
     * A client data record (id -4079); the factory sets another id for other records.
     */
    public i() {
        super((short) -4079);
    }

    @Override
    public int a(byte[] data, int offset, a factory) {
        int length = m(data, offset);
        // A header that claims more than the buffer holds is cut to what is there.
        length = Math.max(0, Math.min(length, data.length - offset - 8));
        this.eeM = new byte[length];
        System.arraycopy(data, offset + 8, this.eeM, 0, length);
        return length + 8;
    }

    @Override
    public int b(int offset, byte[] data) {
        a(data, offset, this.eeM.length);
        System.arraycopy(this.eeM, 0, data, offset + 8, this.eeM.length);
        return this.eeM.length + 8;
    }

    @Override
    public int getRecordSize() {
        return this.eeM.length + 8;
    }

    public byte[] aGQ() {
        return this.eeM;
    }

    public void O(byte[] data) {
        this.eeM = data == null ? EMPTY : data;
    }
}
