package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * Iteration type, direction and interval of an animation.
 */
public class IterateDataAtom extends BinaryRecord {
	private int _type;
	private int direction;
	private boolean hasDirection;
    private boolean hasType;
    private boolean hasInterval;
    private boolean hasIntervalType;
    private int intervalType;
	
    private byte[] header;
	private byte[] _data;
	private long interval;
	private float percentage;
	
	/**
	 * Builds a 20-byte body. Type goes at offset 4, direction at 8, and flags at 16, with bit 0
	 * for direction and bit 1 for type.
	 */
	public IterateDataAtom(int type, int direction) {
		this._type = type;
		this.direction = direction;
		hasDirection = true;
		hasType = true;
		header = createHeader(0, 0, (int)getRecordType(), 20);
		_data = new byte[20];
		LittleEndian.E(_data,4, _type);
		LittleEndian.E(_data,8, this.direction);
		writeBit(_data,16,0,hasDirection);
		writeBit(_data,16,1,hasType);
	}
	
	/**
	 * Length includes the 8-byte header, so it must be at least 8. The body is everything after
	 * the header.
	 */
	protected IterateDataAtom(byte [] data, int offset, int length) {
		// Get the header
		header = new byte[8];
		System.arraycopy(data,offset,header,0,8);

		// Get the record data
		_data = new byte[length-8];
		System.arraycopy(data,offset+8,_data,0,length-8);
		
		hasDirection = readBit(_data, 16, 0);
		hasType = readBit(_data, 16, 1);
		hasInterval = readBit(_data, 16, 2);
		hasIntervalType = readBit(_data,16,3);
		// The interval type is read before the interval because it decides the unit. Type 0 means
		// seconds, any other value means percent.
		if (hasIntervalType)
			intervalType = LittleEndian.S(_data,12);
		if (hasInterval) {
			// A stored 1.5 becomes an interval of 1500 ms. A stored 50 becomes a percentage of
			// 0.5.
			if (intervalType == 0)
				// if intervaltype==0 the stored interval is in seconds,
				// it is kept in milliseconds
				interval = (long)(LittleEndian.ay(_data)*1000);
			else
				percentage = LittleEndian.ay(_data)/100f;
		}
		if (hasType)
			_type = LittleEndian.S(_data, 4);
		// When no direction is stored, it defaults to 1.
		if (hasDirection)
			direction = LittleEndian.S(_data, 8);
		else
			direction = 1;
	}

	@Override
	public long getRecordType() { return RecordTypes.TimeIterateDataAtom.typeID; }
	@Override
	public void writeOut(OutputStream out) {
		try {
    		out.write(header);
		out.write(_data); }
    	catch (IOException e) {throw rethrow(e);}
	}
	@Override
	public int getSize() { return header.length+_data.length; }
	
	/**
	 * Get the interval in milliseconds
	 *
	 * @return the interval in milliseconds
	 */
	public long getInterval() { return interval; }

    /**
     * Get the interval as percentage
     *
     * @return the interval in percentage
     */
	public float getPercentage() { return percentage; }
	public int getType() { return _type; }
    public int getIntervalType() { return intervalType; }

    @Override
    public String toString() {
		return "_interval=" + interval +
		", _percentage=" + percentage +
		", _intervalType=" + intervalType +
		", _type=" + _type + ", _direction=" + direction +
		", fDir="+hasDirection+", fType="+hasType+", fInterval="+hasInterval+", fIntervalType="+hasIntervalType+"\n";
	}
	
	/**
	 * Set the interval in milliseconds
	 *
	 * @param millis
	 */
	public void setInterval(int millis) {
		interval = millis;
		hasInterval = true;
		LittleEndian.a(_data,(float)interval / 1000f);
		writeBit(_data,16,2,hasInterval);
	}

    /**
     * Set the interval in percentage
     *
     * @param percentage
     */
	public void setPercentage(float percentage) {
		this.percentage = percentage;
		hasInterval = true;
		LittleEndian.a(_data,percentage * 100f);
		writeBit(_data,16,2,hasInterval);
	}
    public void setIntervalType(int intervalType) {
        this.intervalType = intervalType;
        hasIntervalType = true;
        LittleEndian.E(_data,12,intervalType);
        writeBit(_data,16,3,hasIntervalType);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
