// Stand-in for the sfntly font library: a forward-only big-endian reader of a font file. It holds the whole
// file, so that Apache FontBox, which parses a table only within its font, can parse the font it reads.
package com.google.typography.font.sfntly.data;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class c {
    private final byte[] data;
    private int position;
    private Font font;

    /** The stream must be at the first byte of the font. */
    public c(InputStream in) throws IOException {
        data = in.readAllBytes();
    }

    public int read() throws IOException {
        if (position >= data.length)
            throw new EOFException();
        return data[position++] & 0xff;
    }

    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        if (length > data.length - position)
            throw new EOFException();
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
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
        if (n > data.length - position)
            throw new EOFException();
        position += (int) n;
        return n;
    }

    public long position() {
        return position;
    }

    /** The font, as FontBox parses it (the first of a collection). */
    public Font font() throws IOException {
        if (font == null)
            font = FontFactory.getInstance().loadFonts(new ByteArrayInputStream(data))[0];
        return font;
    }
}
