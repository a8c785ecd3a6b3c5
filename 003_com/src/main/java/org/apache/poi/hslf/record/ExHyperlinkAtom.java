/*
 * A fixed-size atom whose 4-byte body is one little-endian int, the hyperlink number.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The number of a hyperlink, by which shapes and text runs refer to it.
 */
public class ExHyperlinkAtom extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public ExHyperlinkAtom() {
        this.header = createAtomHeader(0, 0, RecordTypes.ExHyperlinkAtom.typeID, 4);
        this._data = new byte[4];
    }

    protected ExHyperlinkAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[4];
        // A body shorter than 4 bytes leaves the rest zero. Bytes past the fourth are dropped,
        // since writeOut always writes a length of 4.
        System.arraycopy(source, start + 8, this._data, 0, Math.min(4, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExHyperlinkAtom.typeID;
    }

    public int getNumber() {
        return LittleEndian.Q(this._data, 0);
    }

    public void jC(int number) {
        // Overwrites all four body bytes in little-endian order.
        LittleEndian.r(this._data, 0, number);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        // The length is fixed at 4 because the body never changes size.
        LittleEndian.r(this.header, 4, 4);
        out.write(this.header);
        out.write(this._data);
    }
}
