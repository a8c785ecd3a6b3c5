/*
 * Holds a behavior record as an 8-byte header and a 16-byte body, reading two flags and three
 * integers from the body, and lets the accumulate flag be changed in both its field and the body
 * bytes.
 */
package org.apache.poi.hslf.record;

import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * A TimeBehaviorAtom, which stores the addition method
 */
public class TimeBehaviorAtom extends bl {
	private byte[] header;
	private byte[] _data;
	private boolean useAdditive, accumulateFlag;
	private int additive;
	private int accumulate;
	private int transform;
	
	public TimeBehaviorAtom() {
	    header = D(0, 0, (int)bqu(), 16);
	    _data = new byte[16];
	}
	
	protected TimeBehaviorAtom(byte[] source, int start, int len) {
        // Get the header
        header = new byte[8];
        System.arraycopy(source,start,header,0,8);

        // Get the data
        _data = new byte[len-8];
        System.arraycopy(source,(start+8),_data,0,len-8);
        
        // The flag word is at offset 0 with J indexes 0 and 2; index 1 is not read. additive at
        // offset 4 is read only when useAdditive is set and stays 0 otherwise, while accumulate
        // and transform are always read, so a body shorter than 16 bytes throws.
        useAdditive = J(_data, 0, 0);
        accumulateFlag = J(_data, 0, 2);

        if (useAdditive) {
            additive = LittleEndian.getInt(_data, 4);
        }
        accumulate = LittleEndian.getInt(_data, 8);
        transform = LittleEndian.getInt(_data, 12);
    }

    @Override
    public long bqu() {
        return bn.TimeBehaviorAtom.fcF;
    }

    @Override
    public void m(OutputStream out) {
        try {
            out.write(header);
            out.write(_data);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int getSize() {
    	return header.length + _data.length;
    }
    
    public String toString(int indent) {
        return CQ(indent) + getClass().getSimpleName() + " { _additive=" + additive + ", _accumulate=" + accumulate + ", _transform=" + transform + " }\n";
    }

    public void setAccumulateFlag(boolean accumulateFlag) {
        this.accumulateFlag = accumulateFlag;
        // Uses offset 0 and index 2, the same pair the parsing constructor passes J.
        a(_data, 0, 2, this.accumulateFlag);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
