/*
 * Holds a shape's animation info container: an 8-byte header plus child records, with the
 * animation info atom picked out of the children for direct access. A new instance gets a fresh
 * header and one new atom as its only child. A parsed instance copies the header and parses its
 * children from the bytes that follow it.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The old-style build effect container of a shape, holding its animation info atom.
 */
public class b extends RecordContainer {

    private byte[] header;
    private AnimationInfoAtom eqF;

    public b() {
        this.header = createContainerHeader(15, 0, RecordTypes.AnimationInfo.typeID);
        this.eqF = new AnimationInfoAtom();
        this.children = new Record[] {this.eqF};
    }

    protected b(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        // If several animation info atoms are present, the last one is kept, because each match
        // overwrites eqF.
        for (Record child : this.children) {
            if (child instanceof AnimationInfoAtom) {
                this.eqF = (AnimationInfoAtom) child;
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.AnimationInfo.typeID;
    }

    public AnimationInfoAtom aLN() {
        return this.eqF;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }
}
