/*
 * Keeps the bytes after the id unread, sized by the base id, and writes them back unchanged with
 * the current class bits.
 */
package org.apache.poi.hssf.record.formula;

/**
 * tRefErr, tAreaErr, tRefErr3d and tAreaErr3d: a reference to cells that were deleted; it gives
 * #REF!.
 */
public final class RefErrorPtg extends as {

    public static final byte sid = 0x2A;
    public static final byte sidArea = 0x2B;
    public static final byte sid3D = 0x3C;
    public static final byte sidArea3D = 0x3D;

    private final byte id;
    private final byte[] body;

    RefErrorPtg(byte[] data, int pos) {
        // The stored id drops the class bits, so 0x4A is kept as 0x2A, and the reader sets its
        // class separately.
        id = (byte) (data[pos] & 0x1F | 0x20);
        body = new byte[sizeFor(id) - 1];
        System.arraycopy(data, pos + 1, body, 0, body.length);
    }

    /**
     * The sizes include the id byte: tRefErr takes 5, tAreaErr 9 and tRefErr3d 7. Any other id
     * takes 11, and tAreaErr3d is the only other id the reader passes here.
     */
    private static int sizeFor(byte id) {
        switch (id) {
            case sid:
                return 5;
            case sidArea:
                return 9;
            case sid3D:
                return 7;
            default:
                return 11;
        }
    }

    @Override
    public int getSize() {
        return sizeFor(id);
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = (byte) (id + getPtgClass());
        System.arraycopy(body, 0, array, offset + 1, body.length);
    }

    @Override
    public String toFormulaString() {
        return "#REF!";
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_REF;
    }
}
