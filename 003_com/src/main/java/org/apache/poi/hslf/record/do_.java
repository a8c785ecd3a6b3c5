package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The visual element of a shape, a text range or a sound, or of the slide: its type, what the
 * id refers to, the id and two values that give the character range of a text target. The shape
 * it names is looked up when the slide is built.
 */
public class do_ extends TimeVisualElement {

    private byte[] header;
    private byte[] _data;
    private org.apache.poi.hslf.b.w eqq;

    public do_() {
        this.header = createAtomHeader(0, 0, RecordTypes.VisualShapeOrSoundAtom.typeID, 20);
        this._data = new byte[20];
        // the id refers to a shape
        LittleEndian.r(this._data, 4, 1);
    }

    protected do_(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        // A slide element holds the type only; the missing values read as 0.
        this._data = new byte[Math.max(20, len - 8)];
        System.arraycopy(source, start + 8, this._data, 0, len - 8);
    }

    @Override
    public long getRecordType() {
        return LittleEndian.P(this.header, 2);
    }

    @Override
    public int getType() {
        return LittleEndian.Q(this._data, 0);
    }

    public void setType(int type) {
        LittleEndian.r(this._data, 0, type);
    }

    /**
     * What the id refers to; 1 is a shape id.
     */
    public int aQd() {
        return LittleEndian.Q(this._data, 4);
    }

    public int aQe() {
        return LittleEndian.Q(this._data, 8);
    }

    public void AD(int id) {
        LittleEndian.r(this._data, 8, id);
    }

    /**
     * The first character of a text target.
     */
    public int aQf() {
        return LittleEndian.Q(this._data, 12);
    }

    public void AE(int start) {
        LittleEndian.r(this._data, 12, start);
    }

    /**
     * The end of a text target, one past its last character.
     */
    public int aQg() {
        return LittleEndian.Q(this._data, 16);
    }

    public void AF(int end) {
        LittleEndian.r(this._data, 16, end);
    }

    public org.apache.poi.hslf.b.w RE() {
        return this.eqq;
    }

    public void t(org.apache.poi.hslf.b.w shape) {
        this.eqq = shape;
    }

    @Override
    public int getSize() {
        return 8 + bodyLength();
    }

    private int bodyLength() {
        return getRecordType() == RecordTypes.VisualPageAtom.typeID ? 4 : 20;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, bodyLength());
        out.write(this.header);
        out.write(this._data, 0, bodyLength());
    }

    public String toString(int depth) {
        return xM(depth) + "VisualElement{type=" + getType() + ", refType=" + aQd() + ", id=" + aQe()
            + ", data1=" + aQf() + ", data2=" + aQg() + "}\n";
    }
}
