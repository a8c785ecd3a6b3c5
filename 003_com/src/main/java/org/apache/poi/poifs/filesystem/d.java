/*
 * Serves a document's bytes, held in memory, as an InputStream with mark and reset. One position
 * moves forward through read and skip, mark saves it and reset restores it. After close, read
 * returns -1 and available returns 0.
 */
package org.apache.poi.poifs.filesystem;

import java.io.InputStream;

/**
 * Reads one document of an OLE2 compound file.
 */
public class d extends InputStream {

    private final byte[] data;
    private int position;
    private int markPosition;
    private boolean closed;

    d(byte[] data) {
        this.data = data;
    }

    /** The document length in bytes. */
    public int bnq() {
        return data.length;
    }

    @Override
    public int available() {
        return closed ? 0 : data.length - position;
    }

    @Override
    public int read() {
        if (closed || position >= data.length)
            return -1;
        return data[position++] & 0xFF;
    }

    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (closed || position >= data.length)
            return -1;
        // Copies no more than remains: with 10 bytes left and len 64, n is 10, and the next call
        // returns -1.
        int n = Math.min(len, data.length - position);
        System.arraycopy(data, position, b, off, n);
        position += n;
        return n;
    }

    @Override
    public long skip(long n) {
        if (n <= 0)
            return 0;
        // Clamps to the bytes left, so skipping 100 with 30 left moves to the end and returns 30.
        long k = Math.min(n, data.length - position);
        position += (int) k;
        return k;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readlimit) {
        markPosition = position;
    }

    /** Goes back to the mark, or to the start when no mark was set. */
    @Override
    public void reset() {
        position = markPosition;
    }

    @Override
    public void close() {
        closed = true;
    }
}
