/*
 * Holds a motion behavior in a 32-byte body: a flag word at offset 0, the from, to and by points
 * at offsets 4, 12 and 20 (two floats each), and a mode at offset 28. The parsing constructor
 * reads each value only when its flag is set. Each setter writes the field, the bytes and the flag
 * together.
 */
package org.apache.poi.hslf.record;

import com.fenlerel.util.Pair2;

import org.apache.poi.util.LittleEndian;

/**
 * The from/to/by points of a motion behavior.
 * if the hasBy flag is set the fromPoint field is not read.
 * if hasMode is not set, the mode defaults to 2.
 */
public class MotionBehaviorAtom extends ReflectiveRecord {
	private boolean hasFrom;
	private boolean hasTo;
	private boolean hasBy;
	private boolean hasMode;
	private boolean reverse;
	private boolean hasAdditive;
	private boolean hasZoom;
	private Pair2<Float,Float> fromPoint;
	private Pair2<Float,Float> toPoint;
	private Pair2<Float,Float> byPoint;
	private int mode;
	
	public MotionBehaviorAtom() {
		header = createHeader(0, 0, (int)getRecordType(), 32);
		_data = new byte[32];
	}
	protected MotionBehaviorAtom(byte [] data, int offset, int length) {
		super(data,offset,length);
		hasFrom = readBit(_data, 0, 0);
		hasTo = readBit(_data, 0, 1);
		hasBy = readBit(_data, 0, 2);
		hasMode = readBit(_data, 0, 3);
		reverse = readBit(_data,0,4);
		hasAdditive = readBit(_data,0,6);
		hasZoom = readBit(_data,0,7);
		// A set by flag hides the from point. With bits 0 and 2 both set, fromPoint stays null
		// even though getHasFrom returns true.
		if (hasFrom && !hasBy) fromPoint = readPoint(4);
		if (hasTo) toPoint = readPoint(12);
		if (hasBy) byPoint = readPoint(20);
		// Mode falls back to 2 only when its flag is clear. Points whose flags are clear stay
		// null.
		if (hasMode) mode = LittleEndian.S(_data,28);
		else mode = 2;
	}
	public boolean getHasFrom() { return hasFrom; }
	public boolean getHasTo() { return hasTo; }
	public boolean getHasBy() { return hasBy; }
	public boolean getReverse() { return reverse; }
	private Pair2<Float,Float> readPoint(int offset) {
		float x = LittleEndian.V(_data,offset);
		float y = LittleEndian.V(_data,offset+4);
		return new Pair2<Float,Float>(x,y); 
	}
	private void writePoint(int offset, Pair2<Float,Float> point) {
		// Both coordinates are unboxed, so a null point or a null coordinate throws
		// NullPointerException.
		LittleEndian.a(_data,offset,point.first);
		LittleEndian.a(_data,offset+4,point.second);
	}
	
	@Override
	public long getRecordType() { return RecordTypes.TimeMotionBehaviorAtom.typeID; }
	public Pair2<Float,Float> getFromPoint() { return fromPoint; }
	public Pair2<Float,Float> getToPoint() { return toPoint; }
	public Pair2<Float,Float> getByPoint() { return byPoint; }
	public int getMode() { return mode; }
	
	public void setFromPoint(Pair2<Float,Float> p) {
		fromPoint = p;
		hasFrom = true;
		writePoint(4,p);
		writeBit(_data,0,0,hasFrom);
	}
	public void setToPoint(Pair2<Float,Float> p) {
		toPoint = p;
		hasTo = true;
		writePoint(12,p);
		writeBit(_data,0,1,hasTo);
	}
	public void setByPoint(Pair2<Float,Float> p) {
		byPoint = p;
		hasBy = true;
		writePoint(20,p);
		writeBit(_data,0,2,hasBy);
	}
	public void setMode(int mode) {
		this.mode = mode;
		hasMode = true;
		LittleEndian.E(_data,28,mode);
		writeBit(_data,0,3,hasMode);
		
	}
	public boolean getHasMode() { return hasMode; }
	public void setReverse(boolean revers) {
		// Sets or clears bit 4, unlike the other setters, which only ever set their flag.
		reverse = revers;
		writeBit(_data,0,4,reverse);
	}
}
