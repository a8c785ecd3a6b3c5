package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * Flags and repeat count of a command behavior.
 * 
 * the flags are:
 * hasRepeatCount: the repeat count is stored, otherwise it is 1
 * reverse: set when a trigger is attached
 *
 */
public class CommandBehaviorAtom extends ReflectiveRecord {
	/**
	 * Bits 0 and 1 of the flag word at body offset 0 back these two fields. The repeat count lives
	 * at body offset 4.
	 */
	private boolean hasRepeatCount;
	private boolean reverse;
	private int repeatCount;
	
	public CommandBehaviorAtom() {
		// A new atom has an 8-byte body with all flags clear, so reverse is false and no repeat
		// count is stored.
		header = createHeader(0, 0, (int)getRecordType(), 8);
		_data = new byte[8];
	}
	protected CommandBehaviorAtom(byte [] data, int offset, int length) {
		super(data,offset,length);
		hasRepeatCount = readBit(_data, 0, 0);
		reverse = readBit(_data,0,1);
		// Offset 4 is read only when flag bit 0 is set. Otherwise the count defaults to 1.
		if (hasRepeatCount)
			repeatCount = LittleEndian.S(_data,4);
		else
			repeatCount = 1;
	}
	
	@Override
	public long getRecordType() { return RecordTypes.TimeCommandBehaviorAtom.typeID; }
	
	/**
	 * Also sets flag bit 0, so the count is read back on the next parse instead of falling back to
	 * 1.
	 */
	public void setRepeatCount(int count) {
		repeatCount = count;
		hasRepeatCount = true;
		LittleEndian.E(_data, 4, repeatCount);
		writeBit(_data,0,0,hasRepeatCount);
	}
	public boolean getReverse() { return reverse; }
	public void setReverse(boolean revers) {
		reverse = revers;
		writeBit(_data,0,1,reverse);
	}
	public boolean getHasRepeatCount() { return hasRepeatCount; }
	public int getRepeatCount() { return repeatCount; }
}
