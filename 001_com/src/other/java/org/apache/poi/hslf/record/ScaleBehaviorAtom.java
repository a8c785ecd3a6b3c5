/*
 * Reads and writes a scale behavior record of 32 data bytes: a flags int at 0, float pairs for by,
 * from and to at 4, 12 and 20, and a zoom byte at 28. Parsing reads only the values whose flag bit
 * is set and uses defaults for the rest. Each setter updates the field, the raw bytes and the flag
 * bit together, so the bytes always match what the getters return.
 */
package org.apache.poi.hslf.record;

import com.fenlerel.util.Pair;

import org.apache.poi.util.LittleEndian;

public class ScaleBehaviorAtom extends ReflectiveRecord {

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
     * bit 3 in the "flags" integer in the super class
     */
    private boolean hasZoom;

    /**
     * value read only if hasBy==true and hasTo==false
     */
    private Pair<Float, Float> by;

    /**
     * When parsed without its flag this becomes (0, 0); the no-arg constructor leaves it null
     * until setFrom.
     */
    private Pair<Float, Float> from;
    /**
     * When parsed without its flag this becomes (100, 100); the no-arg constructor leaves it null
     * until setTo.
     */
    private Pair<Float, Float> to;

    /**
     * true if hasZoom==false
     */
    private boolean zoomContents;

    /**
     * Creates 32 zeroed data bytes, so every flag is clear and every value is zero until a setter
     * runs.
     */
    public ScaleBehaviorAtom() {
        super();
        header = createHeader(0, 0, (int) getRecordType(), 32);
        _data = new byte[32];
    }

    protected ScaleBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);

        hasBy = getFlag(_data, 0, 0);
        hasFrom = getFlag(_data, 0, 1);
        hasTo = getFlag(_data, 0, 2);
        hasZoom = getFlag(_data, 0, 3);

        // by is read only when no to value is present; otherwise it stays null.
        if (hasBy && !hasTo) by = readPair(4);
        if (hasFrom) from = readPair(12);
        else {
            from = new Pair<Float, Float>(0f, 0f);
        }
        if (hasTo) to = readPair(20);
        else {
            to = new Pair<Float, Float>(100f, 100f);
        }

        byte zoomValue = LittleEndian.getByte(_data, 28);
        // Zoom is on unless the flag is set and the byte is 0. For example, flag set with byte 0
        // gives false, flag clear with any byte gives true.
        if (!hasZoom || zoomValue != 0) {
            zoomContents = true;
        } else {
            zoomContents = false;
        }
    }

    public boolean hasFrom() {
        return hasFrom;
    }

    public boolean hasBy() {
        return hasBy;
    }

    public boolean hasTo() {
        return hasTo;
    }

    /**
     * Reads two consecutive little-endian floats, x at offset and y at offset + 4.
     */
    private Pair<Float, Float> readPair(int offset) {
        float x = LittleEndian.getFloat(_data, offset);
        float y = LittleEndian.getFloat(_data, offset + 4);
        return new Pair<Float, Float>(x, y);
    }

    /**
     * Writes first and second as little-endian floats at offset and offset + 4; a null pair or a
     * null component throws.
     */
    private void writePair(int offset, Pair<Float, Float> value) {
        LittleEndian.putFloat(_data, offset, value.first);
        LittleEndian.putFloat(_data, offset + 4, value.second);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeScaleBehaviorAtom.typeID;
    }

    public Pair<Float, Float> getBy() {
        return by;
    }

    public Pair<Float, Float> getFrom() {
        return from;
    }

    public Pair<Float, Float> getTo() {
        return to;
    }

    public boolean hasZoom() {
        return hasZoom;
    }

    public boolean isZoomContents() {
        return zoomContents;
    }

    /**
     * Writes at offset 4 and sets bit 0 even when a to value is present, although parsing then
     * ignores by.
     */
    public void setBy(Pair<Float, Float> by) {
        this.by = by;
        hasBy = true;
        writePair(4, this.by);
        setFlag(_data, 0, 0, hasBy);
    }

    public void setFrom(Pair<Float, Float> from) {
        this.from = from;
        hasFrom = true;
        writePair(12, this.from);
        setFlag(_data, 0, 1, hasFrom);
    }

    public void setTo(Pair<Float, Float> to) {
        this.to = to;
        hasTo = true;
        writePair(20, this.to);
        setFlag(_data, 0, 2, hasTo);
    }

    /**
     * True writes 1 at byte 28; false writes 0 there.
     */
    public void setZoomContents(boolean zoomContents) {
        // The zoom flag is set whichever value is chosen, so passing false makes a later parse
        // read false instead of the default true.
        this.zoomContents = zoomContents;
        hasZoom = true;
        if (this.zoomContents) {
            LittleEndian.putByte(_data, 28, 1);
        } else {
            LittleEndian.putByte(_data, 28, 0);
        }
        setFlag(_data, 0, 3, hasZoom);
    }
}
