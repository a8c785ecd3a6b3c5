/*
 * Keeps a text record as its 8-byte header and the raw text bytes, converting them to and from a
 * String with ISO-8859-1 so each byte is exactly one character. writeOut hands LittleEndian.r the
 * current byte count along with the header, so text replaced by setText is measured when it is
 * written.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.util.LittleEndian;

/**
 * Text whose characters all fit in one byte, stored as the low bytes of their UTF-16 codes.
 */
public class TextBytesAtom extends RecordAtom {

    private byte[] header;
    private byte[] _text;

    public TextBytesAtom() {
        this.header = createAtomHeader(0, 0, RecordTypes.TextBytesAtom.typeID, 0);
        this._text = new byte[0];
    }

    protected TextBytesAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._text = new byte[len - 8];
        System.arraycopy(source, start + 8, this._text, 0, len - 8);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TextBytesAtom.typeID;
    }

    public String getText() {
        return new String(this._text, StandardCharsets.ISO_8859_1);
    }

    public void setText(String text) {
        // Each character becomes one byte, and Java's encoder turns any character above U+00FF
        // into '?', so "aé€" is stored as three bytes, the last one '?'.
        this._text = text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, this._text.length);
        out.write(this.header);
        out.write(this._text);
    }
}
