/*
 * Fixed-layout atom of an eight-byte header and a payload whose first four bytes hold a reference
 * id, accessed through LittleEndian helpers.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class ExObjListAtom extends RecordAtom {
    private byte[] header;
    private byte[] _data;

    /**
     * Builds an 8-byte header and a zeroed 4-byte payload, passing the record type and payload
     * length to LittleEndian at header offsets 2 and 4.
     */
    protected  ExObjListAtom() {
        this.header = new byte[8];
        this._data = new byte[4];

        LittleEndian.a(this.header, 2, (short)(int)this.getRecordType());
        LittleEndian.r(this.header, 4, this._data.length);
    }

    protected ExObjListAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[len - 8];
        System.arraycopy(source, start + 8, this._data, 0, len - 8);
        // The check follows the copies: len 10 gives a 2-byte payload and this exception, while
        // len below 8 already fails allocating with NegativeArraySizeException.
        if(this._data.length < 4) {
            throw new IllegalArgumentException("The length of the data for a ExObjListAtom must be at least 4 bytes, but was only " + this._data.length);
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExObjListAtom.typeID;
    }

    public long getRefId() {
        return LittleEndian.R(this._data, 0);
    }

    @Override
    public int getSize() {
        return this.header.length + this._data.length;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        out.write(this.header);
        out.write(this._data);
    }

    public void setRefId(int refId) {
        LittleEndian.r(this._data, 0, refId);
    }
}
