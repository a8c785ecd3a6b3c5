/*
 * A container whose children are parsed from the bytes after its 8-byte header. While doing so,
 * the constructor remembers the aj child and the TxMasterStyleAtom child, which aMm and aMn
 * return. Writing goes through the shared container writer with the stored header's first two
 * bytes.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The document environment: the font list and the default text styles.
 */
public class Environment extends RecordContainer {

    private byte[] header;
    private aj eql;
    private TxMasterStyleAtom eqm;

    protected Environment(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        // If several children match, the last one is kept. If none matches, the getter returns
        // null.
        for (Record child : this.children) {
            if (child instanceof aj) {
                this.eql = (aj) child;
            } else if (child instanceof TxMasterStyleAtom) {
                this.eqm = (TxMasterStyleAtom) child;
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.Environment.typeID;
    }

    public aj aMm() {
        return this.eql;
    }

    public TxMasterStyleAtom aMn() {
        return this.eqm;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }
}
