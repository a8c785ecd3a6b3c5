/*
 * Keeps a four-byte external object reference after the 8-byte header, read and set through
 * LittleEndian at offset 0. writeOut always passes 4 with the header, since the body never changes
 * size.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The reference from a shape to its external object: the object id in the external object list.
 */
public class aw extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public aw() {
        this.header = createAtomHeader(0, 0, RecordTypes.OEShapeAtom.typeID, 4);
        this._data = new byte[4];
    }

    protected aw(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[4];
        // A short source is padded with zeros and extra bytes are dropped, so a record with len 10
        // keeps its two body bytes and zeros for the other two.
        System.arraycopy(source, start + 8, this._data, 0, Math.min(4, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.OEShapeAtom.typeID;
    }

    public int getExObjIdRef() {
        return LittleEndian.Q(this._data, 0);
    }

    public void setExObjIdRef(int id) {
        LittleEndian.r(this._data, 0, id);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 4);
        out.write(this.header);
        out.write(this._data);
    }
}
