// Stand-in for the sfntly font library: a forward-only big-endian reader of font data.
package com.google.typography.font.sfntly.data;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class c {
    private final InputStream in;
    private long position;

    public c(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        position++;
        return b;
    }

    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buffer, offset, length);
            if (n < 0)
                throw new EOFException();
            position += n;
            offset += n;
            length -= n;
        }
    }

    /** unsigned 16 bits */
    public int eV() throws IOException {
        return (read() << 8) | read();
    }

    /** 32 bits, as an int */
    public int eX() throws IOException {
        return (read() << 24) | (read() << 16) | (read() << 8) | read();
    }

    /** unsigned 32 bits */
    public long eW() throws IOException {
        return eX() & 0xffffffffL;
    }

    public long skip(long n) throws IOException {
        long left = n;
        while (left > 0) {
            long skipped = in.skip(left);
            if (skipped <= 0) {
                if (in.read() < 0)
                    throw new EOFException();
                skipped = 1;
            }
            left -= skipped;
        }
        position += n;
        return n;
    }

    public long position() {
        return position;
    }
}
