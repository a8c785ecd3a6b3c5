package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * Stands in a shape for a text kept in the slide list: the index of that text among the slide's
 * texts.
 */
public class OutlineTextRefAtom extends RecordAtom {

    private byte[] header;
    private int eqV;

    protected OutlineTextRefAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.eqV = len >= 12 ? LittleEndian.Q(source, start + 8) : 0;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.OutlineTextRefAtom.typeID;
    }

    public int getTextIndex() {
        return this.eqV;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 4);
        out.write(this.header);
        Record.a(this.eqV, out);
    }
}
