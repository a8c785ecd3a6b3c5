package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The entry of one slide, master or notes page in a slide list: the persist id of its record, its
 * flags, the number of placeholder texts and its slide id.
 */
public class bw extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public bw() {
        this.header = createAtomHeader(0, 0, RecordTypes.SlidePersistAtom.typeID, 20);
        this._data = new byte[20];
        // the slide has data outside the outline
        LittleEndian.r(this._data, 4, 4);
    }

    protected bw(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[20];
        System.arraycopy(source, start + 8, this._data, 0, Math.min(20, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SlidePersistAtom.typeID;
    }

    public int aNE() {
        return LittleEndian.Q(this._data, 0);
    }

    public void zW(int refId) {
        LittleEndian.r(this._data, 0, refId);
    }

    public int getNumPlaceholderTexts() {
        return LittleEndian.Q(this._data, 8);
    }

    public int aNF() {
        return LittleEndian.Q(this._data, 12);
    }

    public void zX(int slideId) {
        LittleEndian.r(this._data, 12, slideId);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 20);
        out.write(this.header);
        out.write(this._data);
    }
}
