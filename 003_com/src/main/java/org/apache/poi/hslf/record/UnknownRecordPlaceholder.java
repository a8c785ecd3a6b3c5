package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * A record of a type with no class here: its bytes are kept and written back unchanged.
 */
public final class UnknownRecordPlaceholder extends RecordAtom {

    private final byte[] eqe;
    private final long eqf;

    protected UnknownRecordPlaceholder(byte[] source, int start, int len) {
        this.eqe = new byte[Math.max(8, len)];
        System.arraycopy(source, start, this.eqe, 0, Math.min(len, source.length - start));
        this.eqf = LittleEndian.P(this.eqe, 2);
        // The length is that of the bytes kept, so a cut record stays consistent.
        LittleEndian.r(this.eqe, 4, this.eqe.length - 8);
    }

    @Override
    public long getRecordType() {
        return this.eqf;
    }

    @Override
    public int getSize() {
        return this.eqe.length;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        out.write(this.eqe);
    }
}
