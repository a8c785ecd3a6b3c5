package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class TimeAnimationValueAtom extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    /**
     * time in promils
     */
    private int timePromils;

    public TimeAnimationValueAtom(int timePromils) {
        header = createAtomHeader(0, 0, (int) getRecordType(), 4);
        _data = new byte[4];

        this.timePromils = timePromils;
        LittleEndian.putInt(_data, this.timePromils);
    }

    /**
     * Create a new <tt>TimeAnimationValueAtom</tt> record
     *
     * @param source the source data as a <tt>byte</tt> array
     * @param start  the start offset into the byte array
     * @param len    the length of the slice in the byte array
     */
    protected TimeAnimationValueAtom(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header, 0, 8);

        _data = new byte[len - 8];
        System.arraycopy(source, start+8, _data, 0, len - 8);

        timePromils = LittleEndian.getInt(_data);
    }

    /**
     * Returns the type of this record
     *
     * @return the type of this record
     */
    @Override
    public long getRecordType() {
        return RecordTypes.TimeAnimationValueAtom.typeID;
    }

    public int getTimePromils() {
        return timePromils;
    }

    /**
     * Return the record size of this record.
     */
    @Override
    public int getSize() {
        return header.length + _data.length;
    }

    /**
     * Write the contents of the record back, so it can be written
     * to disk.
     *
     * @param out the stream to write to.
     */
    @Override
    public void writeOut(OutputStream out) throws IOException {
        out.write(header);
        out.write(_data);
    }

    @Override
    public String toString() {
        return "_timePromils=" + timePromils;
    }
}
