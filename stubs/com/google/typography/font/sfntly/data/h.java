// Stand-in for the sfntly font library: the data of one table, read from a font's reader.
package com.google.typography.font.sfntly.data;

import com.google.typography.font.sfntly.Font;

import java.io.IOException;

public class h {
    private final byte[] bytes;
    private c reader;

    private h(int length) {
        bytes = new byte[length];
    }

    public static h ai(int length) {
        return new h(length);
    }

    /** Fills the buffer from the reader. */
    public void a(c in, int length) throws IOException {
        in.readFully(bytes, 0, Math.min(length, bytes.length));
        reader = in;
    }

    /** The whole font that the data was read from. */
    public Font font() throws IOException {
        return reader.font();
    }
}
