package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class TimeBehaviorAtom extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    /**
     * when set, the additive value is read
     */
    private boolean useAdditive;

    private boolean accumulateFlag ;

    private int additive;

    private int accumulate;

    private int transform;

    public TimeBehaviorAtom() {
        header = createAtomHeader(0, 0, (int) getRecordType(), 16);

        _data = new byte[16];
    }

    /**
     * Create a new <tt>TimeBehaviorAtom</tt> record
     *
     * @param source the source data as a <tt>byte</tt> array
     * @param start  the start offset into the byte array
     * @param len    the length of the slice in the byte array
     */
    protected TimeBehaviorAtom(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header, 0, 8);

        _data = new byte[len - 8];
        System.arraycopy(source, start + 8, _data, 0, len-8);

        useAdditive = getFlag(_data, 0, 0);
        accumulateFlag  = getFlag(_data, 0, 2);

        if (useAdditive) {
            additive = LittleEndian.getInt(_data, 4);
        }

        accumulate = LittleEndian.getInt(_data, 8);
        transform = LittleEndian.getInt(_data, 12);
    }

    /**
     * Returns the type of this record
     *
     * @return the type of this record
     */
    @Override
    public long getRecordType() {
        return RecordTypes.TimeBehaviorAtom.typeID;
    }

    public void setAccumulateFlag(boolean accumulateFlag) {
        this.accumulateFlag = accumulateFlag;

        setFlag(_data, 0, 2, this.accumulateFlag);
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

    public String toString(int indent) {
        StringBuffer sb = new StringBuffer();

        sb.append(xM(indent));
        sb.append(getClass().getSimpleName());
        sb.append(" { _additive=");
        sb.append(additive);
        sb.append(", _accumulate=");
        sb.append(accumulate);
        sb.append(", _transform=");
        sb.append(transform);
        sb.append(" }\n");

        return sb.toString();
    }
}
