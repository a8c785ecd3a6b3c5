package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * Data layout: flags int at 0, by at 4, from at 8, to at 12, accumulate int at 16; 20 bytes in
 * all.
 */
public class RotationBehaviorAtom extends ReflectiveRecord {

    /**
     * bit 0 in the "flags" integer in the super class
     */
    private boolean hasBy;

    /**
     * bit 1 in the "flags" integer in the super class
     */
    private boolean hasFrom;

    /**
     * bit 2 in the "flags" integer in the super class
     */
    private boolean hasTo;

    /**
     * value read only if hasBy==true and hasTo==false
     */
    private float by;

    private float from;
    private float to = 360f;

    /**
     * value ignored, if the accumulate flag is not set
     */
    private int accumulate;

    public RotationBehaviorAtom() {
        super();
        // A new atom has no flags set but still stores 360 in the to slot, matching the default
        // used when hasTo is clear.
        header = createHeader(0, 0, (int) getRecordType(), 20);
        _data = new byte[20];
        to = 360.0f;
        LittleEndian.putFloat(_data, 12, to);
    }

    protected RotationBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);

        hasBy = getFlag(_data, 0, 0);
        hasFrom = getFlag(_data, 0, 1);
        hasTo = getFlag(_data, 0, 2);
        // bit 3 in the "flags" integer in the super class
        boolean hasAccumulate = getFlag(_data, 0, 3);

        if (hasBy && !hasTo) by = LittleEndian.getFloat(_data, 4);
        if (hasFrom) from = LittleEndian.getFloat(_data, 8);
        if (hasTo) {
            to = LittleEndian.getFloat(_data, 12);
        } else {
            // Without the to flag the end angle is 360, whatever the bytes at offset 12 hold.
            to = 360.0f;
        }
        if (hasAccumulate) accumulate = LittleEndian.getInt(_data, 16);
    }

    public boolean hasTo() {
        return hasTo;
    }

    public boolean hasFrom() {
        return hasFrom;
    }

    public boolean hasBy() {
        return hasBy;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeRotationBehaviorAtom.typeID;
    }

    public float getBy() {
        return by;
    }

    public float getFrom() {
        return from;
    }

    public float getTo() {
        return to;
    }

    public int getAccumulate() {
        return accumulate;
    }

    /**
     * Each setter writes both the value and its flag bit into _data, so the written bytes follow
     * the field.
     */
    public void setBy(float by) {
        this.by = by;
        hasBy = true;
        LittleEndian.putFloat(_data, 4, this.by);
        setFlag(_data, 0, 0, hasBy);
    }

    public void setFrom(float from) {
        this.from = from;
        hasFrom = true;
        LittleEndian.putFloat(_data, 8, this.from);
        setFlag(_data, 0, 1, hasFrom);
    }

    public void setTo(float to) {
        this.to = to;
        hasTo = true;
        LittleEndian.putFloat(_data, 12, this.to);
        setFlag(_data, 0, 2, hasTo);
    }
}
