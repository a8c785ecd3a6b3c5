package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * A container of a type with no class of its own, such as the tag lists: its children are read
 * and written back.
 */
public class DummyRecordWithChildren extends RecordContainer {

    private final byte[] eqi;
    private final long eqj;

    public DummyRecordWithChildren(int type, int instance) {
        this.eqi = createContainerHeader(15, instance, type);
        this.eqj = type;
        this.children = new Record[0];
    }

    protected DummyRecordWithChildren(byte[] source, int start, int len) {
        this.eqi = new byte[8];
        System.arraycopy(source, start, this.eqi, 0, 8);
        this.eqj = LittleEndian.P(this.eqi, 2);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
    }

    @Override
    public long getRecordType() {
        return this.eqj;
    }

    public int getInstance() {
        return org.apache.poi.a_2.L(this.eqi);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(this.eqi[0], this.eqi[1], this.eqj, this.children, out);
    }
}
