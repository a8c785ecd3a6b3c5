package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

public class SetBehaviorAtom extends a
{
	private boolean valueSet;

	private boolean hasFlag;

	private int valueType;

	public SetBehaviorAtom() {
	    eka = y(0, 0, (int)aLM(), 8);
	    _data = new byte[8];
	}

	protected SetBehaviorAtom(byte[] source, int start, int len) {
	    super(source, start, len);

	    hasFlag = w(_data, 0, 0);
	    valueSet = w(_data, 0, 1);

	    if (valueSet) {
	        valueType = LittleEndian.getInt(_data, 4);
	    }
	}

	public void setValueType(int attribute) {
		this.valueType = attribute;
		valueSet = true;
		LittleEndian.putInt(_data, 4, this.valueType);
		a(_data, 0, 1, valueSet);
    }

	@Override
	public long aLM() {
	    return bl.TimeSetBehaviorAtom.emy;
	}

	public int getValueType() {
		return valueType;
	}

	public boolean isHasFlag() {
        return hasFlag;
    }

    public void setHasFlag(boolean hasFlag) {
        this.hasFlag = hasFlag;
        a(_data, 0, 0, this.hasFlag);
    }
}
