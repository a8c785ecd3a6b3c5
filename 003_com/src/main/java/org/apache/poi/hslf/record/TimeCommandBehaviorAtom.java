package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

public class TimeCommandBehaviorAtom extends RawAtom {

    private boolean durationFlag;

    private boolean behaviorFlag;

    private int duration;

    public TimeCommandBehaviorAtom() {
        header = createAtomHeader(0, 0, (int) getRecordType(), 8);
        _data = new byte[8];
    }

    /**
     * Create a new <tt>TimeCommandBehaviorAtom</tt> record
     *
     * @param source the source data as a <tt>byte</tt> array
     * @param start  the start offset into the byte array
     * @param len    the length of the slice in the byte array
     */
    protected TimeCommandBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);

        durationFlag= getFlag(_data, 0, 0);
        behaviorFlag = getFlag(_data, 0, 1);

        if(durationFlag) {
            duration = LittleEndian.getInt(_data, 4);
        } else {
            duration = 1;
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
        this.durationFlag = true;
        LittleEndian.putInt(_data, 4, this.duration);

        setFlag(_data, 0, 0, durationFlag);
    }

    /**
     * Returns the type of this record
     *
     * @return the type of this record
     */
    @Override
    public long getRecordType() {
        return RecordTypes.TimeCommandBehaviorAtom.typeID;
    }

    public boolean getDurationFlag() {
        return durationFlag;
    }

    public int getDuration() {
        return duration;
    }

    public boolean getBehaviorFlag() {
        return behaviorFlag;
    }

    public void setBehaviorFlag(boolean behaviorFlag) {
        this.behaviorFlag = behaviorFlag;
        setFlag(_data, 0, 1, this.behaviorFlag);
    }


}
