/*
 * Wraps a headers-and-footers container: the 8-byte header, its children parsed from the source,
 * and a direct reference to its HeadersFootersAtom child. The texts live in CString children told
 * apart by instance number and found by the private string lookup. Getters pass create=false and
 * return null when a string is absent; setters pass create=true, which appends a new CString
 * first.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The headers and footers of the slides (instance 0x3F) or of the notes (0x4F): the atom with the
 * flags and the texts of the user date (string 0), header (1) and footer (2).
 */
public class am extends RecordContainer {

    private byte[] header;
    private HeadersFootersAtom eqG;

    public am(short instance) {
        // A new container starts with only the flags atom, so no text strings exist until a setter
        // adds one.
        this.header = createContainerHeader(15, instance, RecordTypes.HeadersFooters.typeID);
        this.eqG = new HeadersFootersAtom();
        this.children = new Record[] {this.eqG};
    }

    protected am(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        // When several HeadersFootersAtom children exist, the last one wins; with none, eqG stays
        // null.
        for (Record child : this.children) {
            if (child instanceof HeadersFootersAtom) {
                this.eqG = (HeadersFootersAtom) child;
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.HeadersFooters.typeID;
    }

    public int nW() {
        return org.apache.poi.a_2.L(this.header);
    }

    public HeadersFootersAtom getHeadersFootersAtom() {
        return this.eqG;
    }

    private CString string(int instance, boolean create) {
        // The first child with a matching instance is returned, so a duplicate later in the list
        // is never read or changed.
        for (Record child : this.children) {
            if (child instanceof CString && ((CString) child).getInstance() == instance) {
                return (CString) child;
            }
        }
        if (!create) {
            return null;
        }
        CString string = new CString();
        string.setInstance(instance);
        appendChild(string);
        return string;
    }

    public String getUserDate() {
        CString string = string(0, false);
        return string == null ? null : string.getText();
    }

    public String getHeaderText() {
        CString string = string(1, false);
        return string == null ? null : string.getText();
    }

    public String getFooterText() {
        CString string = string(2, false);
        return string == null ? null : string.getText();
    }

    public void setHeaderText(String text) {
        string(1, true).setText(text);
    }

    public void setFooterText(String text) {
        string(2, true).setText(text);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }
}
