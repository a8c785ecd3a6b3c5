package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The notes atom: the slide the notes belong to and whether they follow the notes master.
 */
public class NotesAtom extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public NotesAtom() {
        this.header = createAtomHeader(1, 0, RecordTypes.NotesAtom.typeID, 8);
        this._data = new byte[8];
        LittleEndian.a(this._data, 4, (short) 7);
    }

    protected NotesAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[8];
        System.arraycopy(source, start + 8, this._data, 0, Math.min(8, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.NotesAtom.typeID;
    }

    /**
     * The id of the slide the notes belong to, 0 for the notes master.
     */
    public int getSlideID() {
        return LittleEndian.Q(this._data, 0);
    }

    public void zC(int slideId) {
        LittleEndian.r(this._data, 0, slideId);
    }

    /**
     * Bit 1 follows the master's shapes, 2 its color scheme and 4 its background.
     */
    public void setFlags(int flags) {
        LittleEndian.a(this._data, 4, (short) flags);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 8);
        out.write(this.header);
        out.write(this._data);
    }
}
