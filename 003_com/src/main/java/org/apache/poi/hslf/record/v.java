/*
 * Wraps one hyperlink container: an 8-byte header, the ExHyperlinkAtom kept in eqC, and CString
 * children told apart by instance number. The private lookup string(instance) serves the three
 * getters and the two setters. The getters give null when their string is missing, while lT and lU
 * append a new CString when theirs is missing and then set its text. writeOut rebuilds the output
 * from the kept header bytes and the current children.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A hyperlink: its number, its title (string instance 0), its address (instance 1) and the place
 * in the document it jumps to (instance 3).
 */
public class v extends RecordContainer {

    private byte[] header;
    private ExHyperlinkAtom eqC;

    public v() {
        this.header = createContainerHeader(15, 0, RecordTypes.ExHyperlink.typeID);
        this.eqC = new ExHyperlinkAtom();
        CString title = new CString();
        title.setInstance(0);
        CString address = new CString();
        address.setInstance(1);
        // A new link starts with title and address strings but no location string, so
        // getLinkLocation gives null until one is added.
        this.children = new Record[] {this.eqC, title, address};
    }

    protected v(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        for (Record child : this.children) {
            if (child instanceof ExHyperlinkAtom) {
                // If several atoms are present, the last one is kept; with none, eqC stays null.
                this.eqC = (ExHyperlinkAtom) child;
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExHyperlink.typeID;
    }

    public ExHyperlinkAtom aMp() {
        return this.eqC;
    }

    /**
     * Returns the first matching child in order, so a later child with the same instance is never
     * seen.
     */
    private CString string(int instance) {
        for (Record child : this.children) {
            if (child instanceof CString && ((CString) child).getInstance() == instance) {
                return (CString) child;
            }
        }
        return null;
    }

    public String getLinkTitle() {
        CString title = string(0);
        return title == null ? null : title.getText();
    }

    public String getLinkURL() {
        CString address = string(1);
        return address == null ? null : address.getText();
    }

    public String getLinkLocation() {
        CString location = string(3);
        return location == null ? null : location.getText();
    }

    public void lT(String address) {
        CString string = string(1);
        if (string == null) {
            string = new CString();
            string.setInstance(1);
            appendChild(string);
        }
        string.setText(address);
    }

    public void lU(String title) {
        CString string = string(0);
        if (string == null) {
            string = new CString();
            string.setInstance(0);
            appendChild(string);
        }
        string.setText(title);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }
}
