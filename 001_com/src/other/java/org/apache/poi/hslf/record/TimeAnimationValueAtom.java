package org.apache.poi.hslf.record;

import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * A TimeAnimationValueAtom time stamp<br/>
 * 
 * the point of time at which the animated attribute reaches this value, in {@link #getTime()}
 * for example if the _timePromils has 500 the animated attribute reaches this value
 * exactly when half of duration is elapsed
 */
public class TimeAnimationValueAtom extends bl {
    private byte[] header;
    private byte[] _data;
    private int time;

    public TimeAnimationValueAtom(int time) {
        header = D(0, 0, (int)bqu(), 4);
        _data = new byte[4];
        
        this.time = time;
        LittleEndian.putInt(_data, time);
    }

    /**
     * @param source the source data as a byte array
     * @param start the start offset
     * @param len the length of the source data
     */
    protected TimeAnimationValueAtom(byte[] source, int start, int len) {
        // Get the header
        header = new byte[8];
        System.arraycopy(source,start,header,0,8);

        // Get the data
        _data = new byte[len-8];
        System.arraycopy(source,(start+8),_data,0,len-8);
        
        time = LittleEndian.getInt(_data);
    }

    @Override
    public long bqu() {
        return bn.TimeAnimationValueAtom.fcF;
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

    /**
     * the point of time at which the animated attribute reaches this value, in {@link #getTime()}
     * for example if the _timePromils has 500 the animated attribute reaches this value
     * exactly when half of duration is elapsed
     * 
     * @return the time
     */
    public int getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "_timePromils="+time;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
