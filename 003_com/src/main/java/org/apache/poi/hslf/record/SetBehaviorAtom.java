/*
 * Holds an 8-byte set-behavior body. Flag index 0 at offset 0 is hasFlag, and index 1 marks the
 * int at offset 4, valueType, as present; parsing reads valueType only when that flag is set,
 * otherwise it stays 0.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

public class SetBehaviorAtom extends RawAtom
{
	private boolean valueSet;

	private boolean hasFlag;

	private int valueType;

	public SetBehaviorAtom() {
	    header = createAtomHeader(0, 0, (int)getRecordType(), 8);
	    _data = new byte[8];
	}

	protected SetBehaviorAtom(byte[] source, int start, int len) {
	    super(source, start, len);

	    hasFlag = getFlag(_data, 0, 0);
	    valueSet = getFlag(_data, 0, 1);

	    if (valueSet) {
	        valueType = LittleEndian.getInt(_data, 4);
	    }
	}

	public void setValueType(int attribute) {
		this.valueType = attribute;
		valueSet = true;
		LittleEndian.putInt(_data, 4, this.valueType);
		setFlag(_data, 0, 1, valueSet);
    }

	@Override
	public long getRecordType() {
	    return RecordTypes.TimeSetBehaviorAtom.typeID;
	}

	public int getValueType() {
		return valueType;
	}

	public boolean isHasFlag() {
        return hasFlag;
    }

    /**
     * Changes only flag 0; unlike setValueType it writes no other bytes.
     */
    public void setHasFlag(boolean hasFlag) {
        this.hasFlag = hasFlag;
        setFlag(_data, 0, 0, this.hasFlag);
    }
}
