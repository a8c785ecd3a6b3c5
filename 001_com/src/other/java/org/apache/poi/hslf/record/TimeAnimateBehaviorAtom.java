/*
 * Holds an animate behavior record whose 12-byte body has a duration at offset 0, a flag word at
 * offset 4 and a repeat count at offset 8. The parsing constructor splits six flags out of that
 * word with J and picks the duration and repeat count by their flags, and each setter updates both
 * its field and the body bytes so the body stays in step with the getters.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

public class TimeAnimateBehaviorAtom extends a {

    private boolean additiveFlag;
    private boolean accumulateFlag;
    private boolean transformFlag;
    private boolean hasDuration;
    private boolean autoReverseFlag;
    private boolean hasRepeatCount;

    private int duration;
    private int repeatCount;
    
    public TimeAnimateBehaviorAtom() {
        // aAk comes from D with the record type and 12, the size of the body made on the next
        // line; a record built this way has all flags false and duration and repeat count 0, not
        // the 1 the parsing constructor defaults to.
        aAk = D(0, 0, (int)bqu(), 12);
        _data = new byte[12];
    }
    
    protected TimeAnimateBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);
        
        additiveFlag = J(_data, 4, 0);
        accumulateFlag = J(_data, 4, 1);
        transformFlag = J(_data, 4, 2);
        hasDuration = J(_data, 4, 3);
        autoReverseFlag = J(_data, 4, 4);
        hasRepeatCount = J(_data, 4, 5);
        
        // Without its flag the stored value is ignored and 1 is used, so a body with J index 3
        // clear and 500 at offset 0 gives duration 1.
        if (hasDuration) {
            duration = LittleEndian.getInt(_data);
        } else {
            duration = 1;
        }
        
        if (hasRepeatCount) {
            repeatCount = LittleEndian.getInt(_data, 8);
        } else {
            repeatCount = 1;
        }
    }

    /**
     * @return the duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @return the repeatCount
     */
    public int getRepeatCount() {
        return repeatCount;
    }

    @Override
    public long bqu() {
        return bn.TimeAnimateBehaviorAtom.fcF;
    }

    /**
     * @return the additiveFlag
     */
    public boolean isAdditive() {
        return additiveFlag;
    }

    /**
     * @return the accumulateFlag
     */
    public boolean isAccumulate() {
        return accumulateFlag;
    }

    /**
     * @return the transformFlag
     */
    public boolean isTransform() {
        return transformFlag;
    }

    /**
     * @return the autoReverseFlag
     */
    public boolean isAutoReverse() {
        return autoReverseFlag;
    }

    public void setDuration(int duration) {
        this.duration = duration;
        hasDuration = true;
        // Writes the value at offset 0 and passes a the same offset 4 and index 3 that the parsing
        // constructor gives J for hasDuration.
        LittleEndian.putInt(_data, this.duration);
        a(_data, 4, 3, hasDuration);
    }
    
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        hasRepeatCount = true;
        LittleEndian.putInt(_data, 8, this.repeatCount);
        a(_data, 4, 5, hasRepeatCount);
    }
    
    public void setAdditive(boolean additiveFlag) {
        this.additiveFlag = additiveFlag;
        a(_data, 4, 0, this.additiveFlag);
    }

    public void setAccumulate(boolean accumulateFlag) {
        this.accumulateFlag = accumulateFlag;
        a(_data, 4, 1, this.accumulateFlag);
    }
    
    public void setTransform(boolean transformFlag) {
        this.transformFlag = transformFlag;
        a(_data, 4, 2, this.transformFlag);
    }
    
    public void setAutoReverse(boolean autoReverseFlag) {
        this.autoReverseFlag = autoReverseFlag;
        a(_data, 4, 4, this.autoReverseFlag);
    }
}
