package org.apache.poi.util;

/**
 * A group of bits within a number, given by its mask, e.g. 0x70 for bits 4 to 6.
 */
public class BitField {

    private final int _mask;

    private final int _shift_count;

    public BitField(int mask) {
        _mask = mask;
        int count = 0;
        int bit_pattern = mask;
        if (bit_pattern != 0) {
            while ((bit_pattern & 1) == 0) {
                count++;
                bit_pattern >>= 1;
            }
        }
        _shift_count = count;
    }

    /**
     * @return the bits of the field in holder, shifted down, e.g. 0x70 on 0x35 gives 3
     */
    public int getValue(int holder) {
        return getRawValue(holder) >> _shift_count;
    }

    /** getValue */
    public int Gl(int holder) {
        return getValue(holder);
    }

    /** getValue */
    public int LV(int holder) {
        return getValue(holder);
    }

    public short getShortValue(short holder) {
        return (short) getValue(holder);
    }

    public int getRawValue(int holder) {
        return holder & _mask;
    }

    /**
     * @return whether any bit of the field is set in holder
     */
    public boolean isSet(int holder) {
        return (holder & _mask) != 0;
    }

    /**
     * @return holder with the field replaced by value
     */
    public int setValue(int holder, int value) {
        return (holder & ~_mask) | ((value << _shift_count) & _mask);
    }

    public short setShortValue(short holder, short value) {
        return (short) setValue(holder, value);
    }

    public int clear(int holder) {
        return holder & ~_mask;
    }

    public int set(int holder) {
        return holder | _mask;
    }

    /**
     * @return holder with all bits of the field set when flag is true, cleared otherwise
     */
    public int setBoolean(int holder, boolean flag) {
        return flag ? set(holder) : clear(holder);
    }

    public short setShortBoolean(short holder, boolean flag) {
        return (short) setBoolean(holder, flag);
    }

    public byte setByteBoolean(byte holder, boolean flag) {
        return (byte) setBoolean(holder, flag);
    }
}
