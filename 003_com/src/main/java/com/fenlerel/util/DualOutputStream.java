/*
 * Fans output out to two wrapped streams. Each write and flush goes to first and then to second,
 * so an exception from first means second never gets that call; only close makes sure both streams
 * are tried.
 */
package com.fenlerel.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every byte to two streams, the first one first; flush and close reach both.
 */
public class DualOutputStream extends OutputStream {
    private final OutputStream first;
    private final OutputStream second;

    public DualOutputStream(OutputStream first, OutputStream second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void write(int b) throws IOException {
        first.write(b);
        second.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        first.write(b, off, len);
        second.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        first.flush();
        second.flush();
    }

    @Override
    public void close() throws IOException {
        // The finally closes second even when first.close throws; if second also throws, its
        // exception replaces the first one.
        try {
            first.close();
        } finally {
            second.close();
        }
    }
}
