/*
 * Holds an effect behavior's four flags and an optional delay in an 8-byte body. The parsing
 * constructor reads the flags, and it reads the value at offset 4 only when the delay flag is set.
 * The setters change both the field and the bytes so that they stay in step.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * Flags and delay of an effect behavior.
 *
 */
public class EffectBehaviorAtom extends ReflectiveRecord {
	private boolean hasDelay;
    private boolean autoReverse;
    private boolean smooth;
    private boolean accumulate;
	private int delay;
	
	public EffectBehaviorAtom() {
		header = createHeader(0, 0, (int)getRecordType(), 8);
		_data = new byte[8];
	}
	protected EffectBehaviorAtom(byte [] data, int offset, int length) {
		super(data,offset,length);
        hasDelay = readBit(_data, 0, 0);
        autoReverse = readBit(_data, 0, 1);
        smooth = readBit(_data, 0, 2);
        accumulate = readBit(_data, 0, 3);
        // Without the flag, delay stays 0.
        if (hasDelay) {
            delay = LittleEndian.S(_data,4);
        }
	}

    @Override
    public long getRecordType() {
        return RecordTypes.TimeEffectBehaviorAtom.typeID;
    }

    public int getDelay() {
        return delay;
    }

    public boolean getAutoReverse() {
        return autoReverse;
    }

    public boolean getSmooth() {
        return smooth;
    }

    public boolean getHasDelay() {
        return hasDelay;
    }

    public boolean getAccumulate() {
        return accumulate;
    }

    public void setAutoReverse(boolean reverse) {
        autoReverse = reverse;
        writeBit(_data, 0, 1, autoReverse);
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
        writeBit(_data, 0, 2, smooth);
    }

    public void setDelay(int delay) {
        // Storing a delay always sets the delay flag as well, so a later re-read picks the delay
        // up. Nothing here clears the flag again.
        this.delay = delay;
        hasDelay = true;
        LittleEndian.E(_data, 4, this.delay);
        writeBit(_data, 0, 0, hasDelay);
    }
}
