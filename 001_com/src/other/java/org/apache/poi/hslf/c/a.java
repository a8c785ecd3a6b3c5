package org.apache.poi.hslf.c;

import java.io.ByteArrayOutputStream;

/**
 * An output stream which discards the data given to write(byte[]) and write(int).
 */
public class a extends ByteArrayOutputStream {

    @Override
    public void write(byte[] b) {
    }

    @Override
    public void write(int b) {
    }

    /**
     * Discards the given content; nothing is written.
     */
    public void G(byte[] bs, int offset) {
    }

    /**
     * Dummy implementation; always returns -1.
     */
    public int bwJ() {
        return -1;
    }

}
