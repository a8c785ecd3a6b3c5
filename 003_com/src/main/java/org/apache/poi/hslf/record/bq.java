/*
 * Base record of a sheet container: it parses the 8-byte header and the child records, remembering
 * the drawing and the first color scheme child. Callers can swap either one, or read and write
 * named strings kept as CString children keyed by instance. Each replacement inserts the new
 * record after the old one before removing the old, so the child order is preserved. Subclasses
 * build an empty sheet through the protected a(Record, k), which lays out the atom, the drawing
 * and a default scheme.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The record of a sheet (slide, notes or master): its drawing, its color scheme and its name.
 */
public abstract class bq extends PositionDependentRecordContainer {

    protected byte[] header;
    protected PPDrawing eqp;
    protected g eqq;

    /**
     * Leaves header and children unset. writeOut reads header, so a subclass must fill in both
     * before the record is written.
     */
    protected bq() {
    }

    protected bq(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        // A later PPDrawing overwrites an earlier one, so the last drawing wins, while the null
        // check keeps the first color scheme.
        for (Record child : this.children) {
            if (child instanceof PPDrawing) {
                this.eqp = (PPDrawing) child;
            } else if (child instanceof g && this.eqq == null) {
                // the first color scheme is the sheet's own one
                this.eqq = (g) child;
            }
        }
    }

    public PPDrawing getPPDrawing() {
        return this.eqp;
    }

    /**
     * Replaces the sheet's drawing.
     */
    public void c(PPDrawing drawing) {
        // Adding the new drawing before removing the old one keeps it at the old position;
        // removing first would lose the anchor for addChildAfter.
        if (this.eqp != null) {
            addChildAfter(drawing, this.eqp);
            removeChild(this.eqp);
        } else {
            appendChild(drawing);
        }
        this.eqp = drawing;
    }

    public g getColorScheme() {
        return this.eqq;
    }

    /**
     * Replaces the sheet's color scheme by a copy of scheme.
     */
    public void a(g scheme) {
        g copy = new g();
        // getColor yields 0x00BBGGRR, and zt expects RGB, so the bytes are swapped first. For
        // example, 0x332211 becomes 0x112233, which zt stores back as 0x332211, so the copy
        // matches the source.
        for (int i = 0; i < 8; i++) {
            int bgr = scheme.getColor(i);
            copy.zt(i, ((bgr & 0xFF) << 16) | (bgr & 0xFF00) | ((bgr >> 16) & 0xFF));
        }
        if (this.eqq != null) {
            addChildAfter(copy, this.eqq);
            removeChild(this.eqq);
        } else {
            appendChild(copy);
        }
        this.eqq = copy;
    }

    private CString cString(int instance) {
        if (this.children != null) {
            for (Record child : this.children) {
                if (child instanceof CString && ((CString) child).getInstance() == instance) {
                    return (CString) child;
                }
            }
        }
        return null;
    }

    protected String getString(int instance) {
        CString string = cString(instance);
        return string == null ? null : string.getText();
    }

    protected void setString(int instance, String text) {
        // A missing string is created with the requested instance and appended at the end of the
        // children. A null text is stored as the empty string.
        CString string = cString(instance);
        if (string == null) {
            string = new CString();
            string.setInstance(instance);
            appendChild(string);
        }
        string.setText(text == null ? "" : text);
    }

    /**
     * The sheet name, kept in the name string (instance 3).
     */
    public String getName() {
        return getString(3);
    }

    public void setName(String name) {
        setString(3, name);
    }

    /**
     * The name of the first tag of the sheet, such as ___PPT10, or null.
     */
    public String aKf() {
        // Follows only the first child of ProgTags and that child's first record. Any other shape,
        // or a non-container, yields null.
        Record tags = findFirstOfType(RecordTypes.ProgTags.typeID);
        if (tags instanceof RecordContainer) {
            Record[] entries = ((RecordContainer) tags).getChildRecords();
            if (entries != null && entries.length > 0 && entries[0] instanceof RecordContainer) {
                Record[] parts = ((RecordContainer) entries[0]).getChildRecords();
                if (parts != null && parts.length > 0 && parts[0] instanceof CString) {
                    return ((CString) parts[0]).getText();
                }
            }
        }
        return null;
    }

    /**
     * Builds the children of an empty sheet: its atom, a drawing and the default color scheme.
     */
    protected void a(Record atom, k document) {
        this.eqp = new PPDrawing();
        org.apache.poi.a.l dg = this.eqp.getEscherDgRecord();
        if (document != null && document.getPPDrawingGroup() != null) {
            org.apache.poi.a.m dgg = document.getPPDrawingGroup().aNb();
            // drawingId is one more than aHa(); for example, 3 gives 4. It is handed to the group
            // through yb and to the new drawing through xR. Without a document or drawing group
            // this step is skipped.
            int drawingId = dgg.aHa() + 1;
            dgg.yb(drawingId);
            dg.xR(drawingId);
        }
        this.eqq = new g();
        this.children = new Record[] {atom, this.eqp, this.eqq};
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }
}
