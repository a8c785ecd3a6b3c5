/*
 * Wraps an interactive-info container whose ap child holds the action data; eqE points at that
 * child, so aMN reaches it without a search. writeOut passes the header's first two bytes, the
 * type and all children to the inherited writeOut, including any non-ap children read from the
 * source.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The action of a shape or text on a click (instance 0) or a mouse over (instance 1).
 */
public class ao extends RecordContainer {

    private byte[] header;
    private ap eqE;

    public ao() {
        this.header = createContainerHeader(15, 0, RecordTypes.InteractiveInfo.typeID);
        this.eqE = new ap();
        this.children = new Record[] {this.eqE};
    }

    protected ao(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        for (Record child : this.children) {
            // The last ap child found is kept; if there is none, eqE stays null.
            if (child instanceof ap) {
                this.eqE = (ap) child;
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.InteractiveInfo.typeID;
    }

    public ap aMN() {
        return this.eqE;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }
}
