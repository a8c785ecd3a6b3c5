/*
 * Holds the document atom as an 8-byte header and a body of at least 40 bytes, and reads or writes
 * each setting at a fixed offset of the body: slide size at 0 and 4, notes size at 8 and 12, the
 * master persist ids at 24 and 28, the first slide number at 32. One constructor fills in
 * defaults; the other copies a record out of a larger byte array. writeOut refreshes the header
 * from the body length and then writes both.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The document atom: slide and notes sizes in master units (576 a inch), the notes and handout
 * masters, the first slide number and the slide size type.
 */
public class l extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public l() {
        this.header = createAtomHeader(1, 0, RecordTypes.DocumentAtom.typeID, 40);
        this._data = new byte[40];
        // 10 by 7.5 inch slides, 7.5 by 10 inch notes pages, zoom 1:1, first slide 1
        setSlideSizeX(5760);
        setSlideSizeY(4320);
        setNotesSizeX(4320L);
        setNotesSizeY(5760L);
        LittleEndian.r(this._data, 16, 1);
        LittleEndian.r(this._data, 20, 1);
        LittleEndian.a(this._data, 32, (short) 1);
    }

    protected l(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        // The body is never shorter than 40 bytes, so every offset the accessors use exists. A
        // shorter record, such as len 36 giving a 28-byte body, is padded with zeros from byte 28
        // to byte 39.
        this._data = new byte[Math.max(40, len - 8)];
        System.arraycopy(source, start + 8, this._data, 0, len - 8);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.DocumentAtom.typeID;
    }

    public long getSlideSizeX() {
        return LittleEndian.Q(this._data, 0);
    }

    public long getSlideSizeY() {
        return LittleEndian.Q(this._data, 4);
    }

    public long getNotesSizeX() {
        return LittleEndian.Q(this._data, 8);
    }

    public long getNotesSizeY() {
        return LittleEndian.Q(this._data, 12);
    }

    public void setSlideSizeX(int width) {
        LittleEndian.r(this._data, 0, width);
    }

    public void setSlideSizeY(int height) {
        LittleEndian.r(this._data, 4, height);
    }

    public void setNotesSizeX(long width) {
        // The cast keeps only the low 32 bits, so a width beyond int range does not survive.
        LittleEndian.r(this._data, 8, (int) width);
    }

    public void setNotesSizeY(long height) {
        LittleEndian.r(this._data, 12, (int) height);
    }

    /**
     * The persist id of the notes master, 0 when there is none.
     */
    public int getNotesMasterPersist() {
        return LittleEndian.Q(this._data, 24);
    }

    public void setNotesMasterPersist(int persistId) {
        LittleEndian.r(this._data, 24, persistId);
    }

    public int getHandoutMasterPersist() {
        return LittleEndian.Q(this._data, 28);
    }

    public int getFirstSlideNum() {
        return LittleEndian.O(this._data, 32);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        // Header position 4 takes _data.length, so a padded body is written at its padded length:
        // 40 rather than 28 in the example above.
        LittleEndian.r(this.header, 4, this._data.length);
        out.write(this.header);
        out.write(this._data);
    }
}
