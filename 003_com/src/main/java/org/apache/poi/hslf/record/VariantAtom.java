/*
 * Encodes and decodes a TimeVariantAtom body: a one-byte type tag at offset 0 followed by the
 * value. The value constructor sizes the body from the type, builds a header carrying the record
 * instance, and writes the tag and the value. The parsing constructor copies header and body, gets
 * the instance from a_2.L, and decodes value by _type. Nothing changes value or the bytes
 * afterwards, so writeOut and getSize reflect construction.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.a_2;
import org.apache.poi.util.LittleEndian;

public class VariantAtom extends RecordAtom {
    private int _recordInstance;

    private int _type;

    private byte[] header;

    private byte[] _data;

    private Object value;

    public VariantAtom(int type, Object value) {
        this(0, type, value);
    }

    // type: 0 = boolean, 1 = int, 2 = float, 3 = string
    public VariantAtom(int recordInstance, int type, Object value) {
        _recordInstance = recordInstance;
        _type = type;
        this.value = value;
        int size = 0;
        switch (_type) {
        case 0:
            size = 2;
            break;
        case 1:
        case 2:
            size = 5;
            break;
        case 3:
            // The tag byte, two bytes per char, then two zero bytes left by the new array as
            // terminator: "fill.color" (10 chars) gives 23.
            size = ((String)value).length() * 2 + 3;
            break;
        }
        header = createAtomHeader(0, _recordInstance, (int)getRecordType(), size);
        _data = new byte[size];

        LittleEndian.putByte(_data, 0, _type);
        switch (_type) {
        case 0:
            LittleEndian.putByte(_data, 1, (Boolean)value ? 1 : 0);
            break;
        case 1:
            LittleEndian.putInt(_data, 1, (Integer)value);
            break;
        case 2:
            LittleEndian.putFloat(_data, 1, (Float)value);
            break;
        case 3:
            String tmpString = (String)value;
            char[] tmpChars = tmpString.toCharArray();
            int offset = 1;
            for (char tmpChar : tmpChars) {
                LittleEndian.putShort(_data, offset, (short)tmpChar);
                offset += 2;
            }
            break;
        }
    }

    protected VariantAtom(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header, 0, 8);
        _recordInstance = a_2.L(header);

        _data = new byte[len-8];
        System.arraycopy(source, start+8, _data, 0, len-8);

        _type = LittleEndian.X(_data, 0);
        // An unknown tag leaves value null.
        switch (_type) {
        case 0:
            // A one-byte body reads as false; any non-zero byte gives TRUE.
            int tmpBoolean = _data.length > 1 ? LittleEndian.X(_data, 1) : 0;
            value = (tmpBoolean == 0 ? Boolean.FALSE : Boolean.TRUE);
            break;
        case 1:
            value = LittleEndian.getInt(_data, 1);
            break;
        case 2:
            value = LittleEndian.getFloat(_data, 1);
            break;
        case 3:
            // Uses the smaller of the header's length field and the real body length. For a
            // 23-byte body len1 is 11; the loop reads 10 chars, stops at the zero one, and the
            // string has 10 chars.
            int dataLen = Math.min(LittleEndian.getInt(header, 4), _data.length);
            int len1 = Math.max(0, (dataLen - 1) / 2);
            char[] tmp = new char[len1];
            int offset = 1, i;
            for (i = 0; i < tmp.length; i++) {
                char tmpChar = (char)LittleEndian.getShort(_data, offset);
                offset += 2;
                if (tmpChar == 0) {
                    break;
                }
                tmp[i] = tmpChar;
            }
            value = new String(tmp, 0, i);
            break;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeVariantAtom.typeID;
    }

    public int getRecordInstance() {
        return _recordInstance;
    }

    public int getType() {
        return _type;
    }

    @Override
    public int getSize() {
        return this.header.length + this._data.length;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        out.write(header);
        out.write(_data);
    }

    @Override
    public String toString() {
        return "TimeVariantAtom=" + value;
    }
}
