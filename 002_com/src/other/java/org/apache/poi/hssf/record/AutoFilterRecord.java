/*
 * Models an auto-filter record: a column index, a flag word and two 10-byte condition blocks, each
 * of which may carry a trailing string when its first byte is 6. The stream constructor parses
 * these fields, setters change them, and a writes them back out. aFJ must predict exactly the
 * bytes a writes, since a uses aFJ for the length field.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.util.LittleEndian;

public class AutoFilterRecord
    extends Record
    implements Cloneable
{
    @Override
    public Record bzu() {
        return bAh();
    }

    @Override
    public RecordBase bzv() {
        return bAh();
    }

    @Override
    public Object clone() {
        return bAh();
    }

    protected short _colIndex_1 = 0;
    protected short _flags_2 = 0;
    protected byte[] _doper1_3 = new byte[10];
    protected byte[] _doper2_4 = new byte[10];
    protected String _doper1Str_5 = null;
    protected String _doper2Str_6 = null;
    public final static short sid = 158;

    public AutoFilterRecord() {
    }

    /**
     * Reads column, flags and both blocks, then a string for each block of type 6, with its length
     * taken from byte 6 of that block and a preceding flag byte choosing the read: zero selects
     * in.IJ, anything else in.II. Any exception ends parsing silently, keeping the fields read so
     * far and defaults for the rest.
     */
    public AutoFilterRecord(RecordInputStream in) {
        try {
            _colIndex_1 = in.readShort();
            _flags_2 = in.readShort();
            in.N(_doper1_3, 0, 10);
            in.N(_doper2_4, 0, 10);
            if (bAf()) {
                byte hasMultibyte = in.readByte();
                short strlen = (short) _doper1_3[6];
                if (hasMultibyte == 0x0) {
                    _doper1Str_5 = in.IJ(strlen);
                }
                else {
                    _doper1Str_5 = in.II(strlen);
                }
            }
            if (bAg()) {
                byte hasMultibyte = in.readByte();
                short strlen = (short) _doper2_4[6];
                if (hasMultibyte == 0x0) {
                    _doper2Str_6 = in.IJ(strlen);
                }
                else {
                    _doper2Str_6 = in.II(strlen);
                }
            }
        }
        catch (Throwable e) {
        }
    }

    // A doper of type 6 is followed by a string.
    private boolean bAf() {
        return (_doper1_3[0] == 6) ? true : false;
    }

    /**
     * Same test as bAf, applied to the second block.
     */
    private boolean bAg() {
        return (_doper2_4[0] == 6) ? true : false;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[").append("AutoFilterRecord").append("] (0x");
        buffer.append(Integer.toHexString(sid).toUpperCase() + ")\n");
        buffer.append("  colsCount=").append(_colIndex_1).append("\n");
        buffer.append("  flags=").append(_flags_2).append("\n");
        // Strings are appended raw, with no label or line break.
        if (_doper1Str_5 != null) {
            buffer.append(_doper1Str_5);
        }
        if (_doper2Str_6 != null) {
            buffer.append(_doper2Str_6);
        }
        buffer.append("[/").append("AutoFilterRecord").append("]\n");
        return buffer.toString();
    }

    @Override
    public int a(int offset, byte[] data, q encodingContext) {
        // Fixed layout: sid at offset, body length at offset+2, column at +4, flags at +6, blocks
        // at +8 and +18, so variable data starts at relative position 28.
        int curOffset = 28;
        LittleEndian.putShort(data, offset + 0, (short) sid);
        // aFJ counts the 4 header bytes, which the length field excludes.
        LittleEndian.putShort(data, offset + 2, (short) (aFJ() - 4));
        LittleEndian.putShort(data, offset + 4, _colIndex_1);
        LittleEndian.putShort(data, offset + 6, _flags_2);
        // Byte 6 of each string-bearing block is set to the string length, or 0 when the string is
        // null, so a reader gets the right length; this also changes the stored block.
        if (bAf()) {
            _doper1_3[6] = 0x0;
            if (_doper1Str_5 != null) {
                _doper1_3[6] = (byte) _doper1Str_5.length();
            }
        }
        if (bAg()) {
            _doper2_4[6] = 0x0;
            if (_doper2Str_6 != null) {
                _doper2_4[6] = (byte) _doper2Str_6.length();
            }
        }
        System.arraycopy(_doper1_3, 0, data, 8 + offset, 10);
        System.arraycopy(_doper2_4, 0, data, offset + 18, 10);
        // Each string gets a marker byte, 1 when present and 0 when null, then two bytes per
        // character. Example: block 1 of type 6 with "ab" and block 2 of another type give 28 + 1
        // + 4 = 33, and the length field holds 29.
        if (bAf()) {
            curOffset++;
            if (_doper1Str_5 != null) {
                data[offset + curOffset - 1] = 0x1;
                int i = 0;
                for (int size = _doper1Str_5.length(); i < size; i++) {
                    LittleEndian.R(data, curOffset + offset, _doper1Str_5
                        .charAt(i));
                    curOffset += 2;
                }
            }
            else {
                data[offset + curOffset - 1] = 0x0;
            }
        }
        if (bAg()) {
            curOffset++;
            if (_doper2Str_6 != null) {
                data[curOffset - 1 + offset] = 0x1;
                int i = 0;
                for (int size = _doper2Str_6.length(); i < size; i++) {
                    LittleEndian.R(data, curOffset + offset, _doper2Str_6
                        .charAt(i));
                    curOffset += 2;
                }
            }
            else {
                data[curOffset - 1 + offset] = 0x0;
            }
        }
        // The count is relative to offset, header included, and equals aFJ().
        return curOffset;
    }

    @Override
    public int aFJ() {
        // Mirrors a: 28 fixed bytes, plus one marker byte and two bytes per character for each
        // string-bearing block.
        int curOffset = 28;
        if (bAf()) {
            curOffset++;
            if (_doper1Str_5 != null) {
                curOffset += _doper1Str_5.length() * 2;
            }
        }
        if (bAg()) {
            curOffset++;
            if (_doper2Str_6 != null) {
                curOffset += _doper2Str_6.length() * 2;
            }
        }
        return curOffset;
    }

    @Override
    public short bzs() {
        return sid;
    }

    public AutoFilterRecord bAh() {
        // The block arrays are copied element by element, so changing one record's blocks leaves
        // the other alone; the immutable strings are shared.
        AutoFilterRecord rec = new AutoFilterRecord();
        rec._colIndex_1 = _colIndex_1;
        rec._flags_2 = _flags_2;
        for (int i = 0; i < 10; i++) {
            rec._doper1_3[i] = _doper1_3[i];
        }
        for (int i = 0; i < 10; i++) {
            rec._doper2_4[i] = _doper2_4[i];
        }
        rec._doper1Str_5 = _doper1Str_5;
        rec._doper2Str_6 = _doper2Str_6;
        return rec;
    }

    public int RR() {
        return _colIndex_1;
    }

    public void aA(short index) {
        _colIndex_1 = index;
    }

    public void aB(short i) {
        _flags_2 = i;
    }

    public boolean bAi() {
        // True only when both of the two lowest flag bits are clear.
        return ((_flags_2 & 0x3) == 0);
    }

    /**
     * Returns the stored array itself, so a caller's changes reach what a writes.
     */
    public byte[] bAj() {
        if (bAn()) {
            return null;
        }
        return _doper1_3;
    }

    public void ap(byte[] b) {
        // Copies at most 10 bytes; a shorter array stops at its end and a null one copies nothing,
        // leaving the remaining block bytes unchanged. Example: a 4-byte array replaces bytes 0 to
        // 3 only.
        for (int i = 0; i < 10; i++) {
            try {
                _doper1_3[i] = b[i];
            }
            catch (Throwable e) {
                break;
            }
        }
    }

    public void aq(byte[] b) {
        for (int i = 0; i < 10; i++) {
            try {
                _doper2_4[i] = b[i];
            }
            catch (Throwable e) {
                break;
            }
        }
    }

    public String bAk() {
        if (bAn()) {
            return null;
        }
        return _doper1Str_5;
    }

    public void qY(String s) {
        _doper1Str_5 = s;
    }

    public void qZ(String s) {
        _doper2Str_6 = s;
    }

    public byte[] bAl() {
        if (bAn()) {
            return null;
        }
        return _doper2_4;
    }

    public String bAm() {
        if (bAn()) {
            return null;
        }
        return _doper2Str_6;
    }

    // When flag 0x10 is set the doper getters report nothing.
    public boolean bAn() {
        return ((_flags_2 & 0x10) != 0);
    }

    public boolean bAo() {
        return ((_flags_2 & 0x20) != 0);
    }

    public boolean bAp() {
        return ((_flags_2 & 0x40) != 0);
    }

    // Flag bits 7 to 15.
    public int bAq() {
        // Example: flags 0x0380 give 0x0380 >> 7 = 7; the mask keeps the result between 0 and 511
        // even when the short is negative.
        return ((_flags_2 & 0xFF80) >> 7);
    }
}
