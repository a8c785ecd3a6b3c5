/*
 * Holds a 32-byte scale-behavior body and mirrors it in fields. Flags at offset 0, indices 0 to 3,
 * mark from, by, to and origin as present. The from, by and to scales are float pairs at offsets
 * 4, 12 and 20, and byte 28 holds the origin mode. The parsing constructor decodes only what the
 * flags mark, while each setter writes its field, its bytes and its flag together so the two views
 * stay in step.
 */
package org.apache.poi.hslf.record;

import com.fenlerel.util.Pair2;
import org.apache.poi.util.LittleEndian;

public class ScaleBehaviorAtom extends RawAtom {
    private Pair2<Float, Float> fromScale;

    private Pair2<Float, Float> byScale;

    private Pair2<Float, Float> toScale;

    private boolean fromSet;

    private boolean originSet;

    private boolean toSet;

    private boolean bySet;

    private boolean originAbsolute;

    public ScaleBehaviorAtom() {
        header = createAtomHeader(0, 0, (int)getRecordType(), 32);
        _data = new byte[32];
    }

    protected ScaleBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);

        fromSet = getFlag(_data, 0, 0);
        bySet = getFlag(_data, 0, 1);
        toSet = getFlag(_data, 0, 2);
        originSet = getFlag(_data, 0, 3);

        // fromScale has no default and stays null when the from flag is clear.
        if (fromSet) {
            fromScale = readPoint(4);
        }

        if (bySet) {
            byScale = readPoint(12);
        } else {
            // When absent, by defaults to (0, 0) and to defaults to (100, 100); a no-argument
            // instance keeps all three scales null until a setter runs.
            byScale = new Pair2<Float,Float>(0f, 0f);
        }

        if (toSet) {
            toScale = readPoint(20);
        } else {
            toScale = new Pair2<Float,Float>(100f, 100f);
        }

        byte origin = LittleEndian.X(_data, 28);
        // originAbsolute is false only when the origin flag is set and byte 28 is 0; a clear flag,
        // or a set flag with byte 2, gives true.
        if (originSet && origin == 0) {
            originAbsolute = Boolean.FALSE;
        } else {
            originAbsolute = Boolean.TRUE;
        }
    }

    /**
     * Reads two little-endian floats at offset and offset + 4, so each point takes 8 bytes.
     */
    private Pair2<Float, Float> readPoint(int offset) {
        float firstPair = LittleEndian.getFloat(_data, offset);
        float second = LittleEndian.getFloat(_data, offset + 4);
        return new Pair2<Float,Float>(firstPair, second);
    }

    private void writePoint(int offset, Pair2<Float, Float> scale) {
        LittleEndian.putFloat(_data, offset, scale.first);
        LittleEndian.putFloat(_data, offset + 4, scale.second);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeScaleBehaviorAtom.typeID;
    }

    public boolean isFromSet() {
        return fromSet;
    }

    public boolean isBySet() {
        return bySet;
    }

    public boolean isToSet() {
        return toSet;
    }

    public Pair2<Float, Float> getFromScale() {
        return fromScale;
    }

    public Pair2<Float, Float> getByScale() {
        return byScale;
    }

    public Pair2<Float, Float> getToScale() {
        return toScale;
    }

    public boolean isOriginSet() {
        return originSet;
    }

    public boolean isOriginAbsolute() {
        return originAbsolute;
    }

    public void setFromScale(Pair2<Float, Float> scale) {
        fromScale = scale;
        fromSet = true;
        writePoint(4, scale);
        setFlag(_data, 0, 0, fromSet);
    }

    public void setByScale(Pair2<Float, Float> scale) {
        byScale = scale;
        bySet = true;
        writePoint(12, scale);
        setFlag(_data, 0, 1, bySet);
    }

    public void setToScale(Pair2<Float, Float> scale) {
        toScale = scale;
        toSet = true;
        writePoint(20, scale);
        setFlag(_data, 0, 2, toSet);
    }

    /**
     * Stores 1 or 0 at byte 28 and sets the origin flag, which the parse rule maps back to the
     * same mode.
     */
    public void setOriginAbsolute(boolean absolute) {
        originAbsolute = absolute;
        originSet = true;
        if (originAbsolute) {
            LittleEndian.putByte(_data, 28, 1);
        } else {
            LittleEndian.putByte(_data, 28, 0);
        }
        setFlag(_data, 0, 3, originSet);
    }
}
