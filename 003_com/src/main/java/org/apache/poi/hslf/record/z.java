/*
 * Wraps the list container of external objects: its header, the ExObjListAtom kept in eqD, and the
 * child records, among which v hyperlinks are found by type. aMt collects the hyperlinks in child
 * order, and zx searches that list by the number stored in each link's atom.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of external objects of the document: the last object id given and the hyperlinks.
 */
public class z extends RecordContainer {

    private byte[] header;
    private ExObjListAtom eqD;

    public z() {
        this.header = createContainerHeader(15, 0, RecordTypes.ExObjList.typeID);
        this.eqD = new ExObjListAtom();
        this.children = new Record[] {this.eqD};
    }

    protected z(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        for (Record child : this.children) {
            if (child instanceof ExObjListAtom) {
                // The last ExObjListAtom child is kept; with none, eqD stays null.
                this.eqD = (ExObjListAtom) child;
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExObjList.typeID;
    }

    public ExObjListAtom aMu() {
        return this.eqD;
    }

    public v[] aMt() {
        List<v> links = new ArrayList<>();
        for (Record child : this.children) {
            if (child instanceof v) {
                links.add((v) child);
            }
        }
        return links.toArray(new v[links.size()]);
    }

    /**
     * The hyperlink with this number, or null.
     */
    public v zx(int number) {
        // Each call rebuilds the hyperlink array and scans it in order. Links without an atom are
        // skipped, and the first matching number wins.
        for (v link : aMt()) {
            if (link.aMp() != null && link.aMp().getNumber() == number) {
                return link;
            }
        }
        return null;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }
}
