package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

public class TimeAnimateBehaviorAtom extends RawAtom {

    private boolean calcModeFlag;

    /** specifies use of starting value */
    private boolean fromFlag;

    /** specifies use of ending value */
    private boolean  toFlag ;

    /** specifies use of duration */
    private boolean  durationFlag ;

    private boolean  additiveFlag ;

    /** specifies use of repeat count */
    private boolean  repeatFlag ;

    /* defaults to 1 */
    private int duration;

    /* defaults to 1 */
    private int repeatCount;

    public TimeAnimateBehaviorAtom() {
        header = createAtomHeader(0, 0, (int) getRecordType(), 12);
        _data = new byte[12];
    }

    /**
     * Create a new <tt>TimeAnimateBehaviorAtom</tt> record
     * @param source the source data as a <tt>byte</tt> array
     * @param start the start offset into the byte array
     * @param len the length of the slice in the byte array
     */
    protected TimeAnimateBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);

        calcModeFlag = getFlag(_data, 4, 0);
        fromFlag  = getFlag(_data, 4, 1);
        toFlag = getFlag(_data, 4, 2);
        durationFlag = getFlag(_data, 4, 3);
        additiveFlag = getFlag(_data, 4, 4);
        repeatFlag = getFlag(_data, 4, 5);

        if(durationFlag) {
            duration = LittleEndian.getInt(_data);
        } else {
            duration = 1;
        }
        if (repeatFlag) {
            repeatCount = LittleEndian.getInt(_data, 8);
        } else {
            repeatCount = 1;
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
        durationFlag = true;
        LittleEndian.putInt(_data, this.duration);

        setFlag(_data, 4, 3, durationFlag);
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        repeatFlag = true;
        LittleEndian.putInt(_data, 8, this.repeatCount);

        setFlag(_data, 4, 5, repeatFlag);
    }



    /**
     * Returns the type of this record
     *
     * @return the type of this record
     */
    @Override
    public long getRecordType() {
        return RecordTypes.TimeAnimateBehaviorAtom.typeID;
    }

    /**
     * How values between the key times are found: 0 discrete, 1 linear, 2 by formula.
     */
    public int aNS() {
        return LittleEndian.getInt(_data, 0);
    }

    /**
     * The type of the animated values: 0 string, 1 number, 2 color.
     */
    public int aNT() {
        return LittleEndian.getInt(_data, 8);
    }

    /**
     * Sets how values between the key times are found (0 discrete, 1 linear, 2 by formula).
     */
    public void Ad(int calcMode) {
        LittleEndian.putInt(_data, 0, calcMode);
        durationFlag = true;
        setFlag(_data, 4, 3, durationFlag);
    }

    /**
     * Sets the type of the animated values (0 string, 1 number, 2 color).
     */
    public void Ae(int valueType) {
        LittleEndian.putInt(_data, 8, valueType);
    }

    public int getDuration() {
        return duration;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public boolean getCalcModeFlag() {
        return calcModeFlag;
    }

    public boolean getFromFlag() {
        return fromFlag;
    }

    public boolean getToFlag() {
        return toFlag;
    }

    public boolean getAdditiveFlag() {
        return additiveFlag;
    }

    public void setCalcModeFlag(boolean calcModeFlag) {
        this.calcModeFlag = calcModeFlag;
        setFlag(_data, 4, 0, this.calcModeFlag);
    }

    public void setFromFlag(boolean fromFlag) {
        this.fromFlag = fromFlag;
        setFlag(_data, 4, 1, this.fromFlag);
    }

    public void setToFlag(boolean toFlag) {
        this.toFlag = toFlag;
        setFlag(_data, 4, 2, this.toFlag);
    }

    public void setAdditiveFlag(boolean additiveFlag) {
        this.additiveFlag = additiveFlag;
        setFlag(_data, 4, 4, this.additiveFlag);
    }
}
