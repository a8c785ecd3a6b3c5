// Stand-in for the sfntly font library: a buffer of font data.
package com.google.typography.font.sfntly.data;

import java.io.IOException;

public class h {
    private final byte[] bytes;

    private h(int length) {
        bytes = new byte[length];
    }

    public static h ai(int length) {
        return new h(length);
    }

    /** Fills the buffer from the reader. */
    public void a(c in, int length) throws IOException {
        in.readFully(bytes, 0, Math.min(length, bytes.length));
    }

    public byte[] bytes() {
        return bytes;
    }
}
