/*
 * Models the time-modifier atom: an 8-byte header plus an 8-byte body holding a type and, at
 * offset 4, a value. The creating constructor builds the header and body from its arguments. The
 * parsing one copies both arrays from the source and then reads type and value out of the body.
 * writeOut writes the two arrays back as they are.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class cv extends RecordAtom {

    private int _type;
    private float epa;
    private byte[] eka;
    private byte[] _data;

    public cv(int type, float value) {
        super();
        this._type = type;
        this.epa = value;
        this.eka = this.createAtomHeader(0, 0, (int) this.getRecordType(), 8);
        this._data = new byte[8];
        LittleEndian.V(this._data, this._type);
        LittleEndian.a(this._data, 4, this.epa);
    }

    protected cv(byte[] source, int start, int length) {
        super();
        this.eka = new byte[8];
        System.arraycopy(source, start, this.eka, 0, 8);
        this._data = new byte[length - 8];
        System.arraycopy(source, start + 8, this._data, 0, length - 8);
        this._type = LittleEndian.ae(this._data);
        this.epa = LittleEndian.T(this._data, 4);
    }

    @Override
    public long getRecordType() {
        return org.apache.poi.hslf.record.RecordTypes.TimeModifierAtom.typeID;
    }

    public float aOW() {
        return this.epa;
    }

    @Override
    public int getSize() {
        return this.eka.length + this._data.length;
    }

    public int getType() {
        return this._type;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        out.write(this.eka);
        out.write(this._data);
    }

    /**
     * cy.toString calls this depth-taking overload for each entry in its modifier list, so the
     * line is nested under that node's TimeModifierAtoms heading.
     */
    public String toString(int depth) {
        StringBuilder builder = new StringBuilder();
        builder.append(this.xM(depth + 1));
        builder.append(this.getClass().getSimpleName() + " {_type=" + this._type + ", _value=" + this.epa + "}\n");
        return builder.toString();
    }
}
