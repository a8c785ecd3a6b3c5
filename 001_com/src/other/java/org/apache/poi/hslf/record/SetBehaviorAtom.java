package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * Data layout: flags int at 0, value type int at 4; 8 bytes.
 */
public class SetBehaviorAtom extends ReflectiveRecord {

    /**
     * bit "0" in the "flags" integer in the super class
     */
    private boolean reverse;

    /**
     * bit "1" in the "flags" integer in the super class
     */
    private boolean hasValueType;

    /**
     * <li>value ignored, if hasValueType==false</li>
     * <li>2 == color type</li>
     */
    private int valueType;

    public SetBehaviorAtom() {
        super();
        header =  createHeader(0, 0, (int) getRecordType(), 8);
        _data = new byte[8];
    }

    protected SetBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);
        // first int is flags
        reverse = getFlag(_data, 0, 0);
        hasValueType = getFlag(_data, 0, 1);

        if (hasValueType) valueType = LittleEndian.getInt(_data, 4);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeSetBehaviorAtom.typeID;
    }

    public boolean isReverse() {
        return reverse;
    }

    /**
     * Only bit 0 changes; passing false clears it.
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
        setFlag(_data, 0, 0, this.reverse);
    }

    public int getValueType() {
        return valueType;
    }

    /**
     * Writes the value at offset 4 and sets bit 1, so a re-parse reads it back.
     */
    public void setValueType(int valueType) {
        this.valueType = valueType;
        hasValueType = true;
        LittleEndian.putInt(_data, 4, this.valueType);
        setFlag(_data, 0, 1, hasValueType);
    }
}
