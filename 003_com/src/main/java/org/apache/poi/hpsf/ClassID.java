package org.apache.poi.hpsf;

/**
 * The 16-byte class id stored with a directory of an OLE2 compound file.
 */
public class ClassID {

    private final byte[] bytes = new byte[16];

    public ClassID(byte[] src, int offset) {
        System.arraycopy(src, offset, bytes, 0, 16);
    }

    /** The class id bytes as stored in the file. */
    public byte[] getBytes() {
        return bytes;
    }
}
