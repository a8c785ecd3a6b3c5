/*
 * Carries a record body as raw bytes: the stream constructor keeps the array from in.bHS(), and
 * the other constructor keeps the array it is given. a() writes sid and the body length as a
 * 4-byte header, followed by those bytes unchanged.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.util.LittleEndian;

public class CFExRecord extends Record implements Cloneable {
    public final static short sid = 0x087b;

    short _grbitFrt;
    short _rwFirst;     // first row
    short _rwLast;      // last row
    short _colFirst;    // first column
    short _colLast;     // last column
    int _fIsCF12;
    short _nID;
    // the record body is kept unparsed
    private byte[] _rawData;

    @Override
    public Record bzu() {
        return getSelf();
    }

    @Override
    public RecordBase bzv() {
        return getSelf();
    }

    /**
     * Returns this same instance, so the "clone" shares _rawData with the original.
     */
    @Override
    public Object clone() {
        return getSelf();
    }

    public CFExRecord (RecordInputStream in) {
        _rawData = in.bHS();
    }

    public CFExRecord (byte[] rawdata) {
        _rawData = rawdata;
    }

    @Override
    public final int a (final int offset, final byte [] data, q context) {
        int pos = offset;
        
        // header
        LittleEndian.R(data, pos + 0, CFExRecord.sid);
        // The body length is the raw array length; aFJ adds the same 4 header bytes that this
        // method returns.
        int recsize = _rawData.length;
        LittleEndian.R(data, pos + 2, recsize);

        System.arraycopy(_rawData, 0, data, pos + 4, recsize);
        
        return recsize + 4;
    }

    @Override
    public final int aFJ() {
        return _rawData.length + 4;
    }

    @Override
    public final String toString () {
        return "CFExRecord";
    }

    @Override
    public final short bzs() {
        return CFExRecord.sid;
    }

    public final CFExRecord getSelf() {
        return this;
    }

}
