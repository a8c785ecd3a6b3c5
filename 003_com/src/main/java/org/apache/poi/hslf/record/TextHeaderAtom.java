/*
 * Holds a text-type record: an 8-byte header and one int type, read from the four bytes after the
 * header or defaulting to 4. writeOut always passes 4 with the header, because the body is only
 * the type value that follows it through Record.a.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * Starts the records of one text: its type (0 title, 1 body, 2 notes, 4 other, 5 center body, 6
 * center title, 7 half body, 8 quarter body).
 */
public class TextHeaderAtom extends RecordAtom {

    private byte[] header;
    private int eqH;

    public TextHeaderAtom() {
        this.header = createAtomHeader(0, 0, RecordTypes.TextHeaderAtom.typeID, 4);
        this.eqH = 4;
    }

    protected TextHeaderAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        // A record shorter than 12 bytes has no room for the type, so it gets 4, the same value a
        // new record starts with.
        this.eqH = len >= 12 ? LittleEndian.Q(source, start + 8) : 4;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TextHeaderAtom.typeID;
    }

    public int getTextType() {
        return this.eqH;
    }

    public void setTextType(int type) {
        this.eqH = type;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 4);
        out.write(this.header);
        Record.a(this.eqH, out);
    }
}
