package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The drawing of a sheet: one drawing container (id -4094) holding the drawing record, the group
 * of shapes and the background shape.
 */
public class PPDrawing extends RecordAtom {

    private byte[] header;
    private org.apache.poi.a.k eqn;

    /**
     * An empty drawing: a drawing record and a group whose first shape is the group itself.
     */
    public PPDrawing() {
        this.header = createAtomHeader(15, 0, RecordTypes.PPDrawing.typeID, 0);
        this.eqn = new org.apache.poi.a.k();
        this.eqn.X((short) -4094);
        org.apache.poi.a.l dg = new org.apache.poi.a.l();
        this.eqn.b(dg);
        org.apache.poi.a.k spgr = new org.apache.poi.a.k();
        spgr.X((short) -4093);
        org.apache.poi.a.k groupShape = new org.apache.poi.a.k();
        groupShape.X((short) -4092);
        org.apache.poi.a.ac group = new org.apache.poi.a.ac();
        groupShape.b(group);
        org.apache.poi.a.ab sp = new org.apache.poi.a.ab();
        sp.W((short) 0x0002);
        // a group shape that is the top of the drawing
        sp.setFlags(0x005);
        groupShape.b(sp);
        spgr.b(groupShape);
        this.eqn.b(spgr);
    }

    protected PPDrawing(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.eqn = new org.apache.poi.a.k();
        if (len > 16) {
            org.apache.poi.a.a factory = new org.apache.poi.a.a();
            org.apache.poi.a.w record = factory.n(source, start + 8);
            if (record instanceof org.apache.poi.a.k) {
                record.a(source, start + 8, factory);
                this.eqn = (org.apache.poi.a.k) record;
            }
        }
        if (this.eqn.getRecordId() == 0) {
            this.eqn.X((short) -4094);
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.PPDrawing.typeID;
    }

    @Override
    public boolean isAnAtom() {
        return false;
    }

    /**
     * The drawing container.
     */
    public org.apache.poi.a.k aMZ() {
        return this.eqn;
    }

    /**
     * The drawing record: the shape count and last shape id of this sheet.
     */
    public org.apache.poi.a.l getEscherDgRecord() {
        return this.eqn.getChildById((short) -4088);
    }

    /**
     * The group container holding the shapes, or null.
     */
    public org.apache.poi.a.k aNG() {
        return this.eqn.getChildById((short) -4093);
    }

    /**
     * The background shape container, or null.
     */
    public org.apache.poi.a.k aNH() {
        for (org.apache.poi.a_2 child : this.eqn.getChildren()) {
            if (child.getRecordId() == -4092) {
                return (org.apache.poi.a.k) child;
            }
        }
        return null;
    }

    public void a(org.apache.poi.a.k background) {
        for (int i = 0; i < this.eqn.getChildren().size(); i++) {
            if (this.eqn.getChildren().get(i).getRecordId() == -4092) {
                this.eqn.getChildren().set(i, background);
                return;
            }
        }
        this.eqn.b(background);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        byte[] body = this.eqn.aGA();
        LittleEndian.r(this.header, 4, body.length);
        out.write(this.header);
        out.write(body);
    }

    @Override
    public int getSize() {
        return 8 + this.eqn.getRecordSize();
    }
}
