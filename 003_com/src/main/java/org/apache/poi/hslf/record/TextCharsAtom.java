/*
 * Uses the same layout as the one-byte text record, an 8-byte header followed by the text bytes,
 * but the text is UTF-16 little-endian with two bytes per char. writeOut passes the current byte
 * count with the header, so setText changes are measured on output.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.util.LittleEndian;

/**
 * Text stored as UTF-16; paragraphs end with a carriage return.
 */
public class TextCharsAtom extends RecordAtom {

    private byte[] header;
    private byte[] _text;

    public TextCharsAtom() {
        this.header = createAtomHeader(0, 0, RecordTypes.TextCharsAtom.typeID, 0);
        this._text = new byte[0];
    }

    protected TextCharsAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._text = new byte[len - 8];
        System.arraycopy(source, start + 8, this._text, 0, len - 8);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TextCharsAtom.typeID;
    }

    public String getText() {
        return new String(this._text, StandardCharsets.UTF_16LE);
    }

    public void setText(String text) {
        // The stored length is twice the char count: "Hi" becomes 4 bytes, and a surrogate pair
        // counts as two chars, so it takes 4 bytes.
        this._text = text.getBytes(StandardCharsets.UTF_16LE);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, this._text.length);
        out.write(this.header);
        out.write(this._text);
    }
}
