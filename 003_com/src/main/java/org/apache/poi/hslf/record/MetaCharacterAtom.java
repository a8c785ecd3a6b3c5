package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * A field in a text: the slide number, a date or a header or footer, placed at a character
 * position. The record type tells which field it is.
 */
public class MetaCharacterAtom extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public MetaCharacterAtom(int type, int position) {
        this._data = new byte[type == RecordTypes.DateTimeMCAtom.typeID ? 8 : 4];
        this.header = createAtomHeader(0, 0, type, this._data.length);
        setPosition(position);
    }

    protected MetaCharacterAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[Math.max(4, len - 8)];
        System.arraycopy(source, start + 8, this._data, 0, len - 8);
    }

    @Override
    public long getRecordType() {
        return LittleEndian.P(this.header, 2);
    }

    public int getPosition() {
        return LittleEndian.Q(this._data, 0);
    }

    public void setPosition(int position) {
        LittleEndian.r(this._data, 0, position);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, this._data.length);
        out.write(this.header);
        out.write(this._data);
    }
}
