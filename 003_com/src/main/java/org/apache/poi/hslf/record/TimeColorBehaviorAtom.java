/*
 * Color-animation atom with a 52-byte payload: a flag word at offset 0, then three 16-byte color
 * slots at offsets 4, 20 and 36 (4 + 3*16 = 52). Each slot holds a model int followed by three
 * component ints. Flag positions 0 to 2 mark whether the from, to and by colors are present, and
 * positions 3 and 4 are the RGB and HSL direction flags. Parsing reads a slot only when its flag
 * is set. Each setter updates the field, sets the flag and rewrites the slot in _data, so the
 * fields and the bytes agree.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

public class TimeColorBehaviorAtom extends RawAtom {

    private boolean fromColorFlag;
    private ColorValue fromColor;

    private boolean toColorFlag;
    private ColorValue toColor;

    private boolean byColorFlag;
    private ColorValue byColor;

    private boolean rgbDirectionFlag;
    private boolean hslDirectionFlag;

    public TimeColorBehaviorAtom() {
        header = createAtomHeader(0, 0, (int) getRecordType(), 52);
        _data = new byte[52];
    }

    /**
     * Create a new <tt>TimeColorBehaviorAtom</tt> record
     *
     * @param source the source data as a <tt>byte</tt> array
     * @param start  the start offset into the byte array
     * @param len    the length of the slice in the byte array
     */
    protected TimeColorBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);

        // A slot is parsed only when its flag is set, so getFromColor, getToColor and getByColor
        // return null for colors that are absent.
        fromColorFlag = getFlag(_data, 0, 0);
        if(fromColorFlag) {
            fromColor = readColor(4);
        }
        toColorFlag = getFlag(_data, 0, 1);
        if(toColorFlag) {
            toColor = readColor(20);
        }
        byColorFlag = getFlag(_data, 0, 2);
        if(byColorFlag) {
            byColor = readColor(36);
        }
        rgbDirectionFlag = getFlag(_data, 0, 3);
        hslDirectionFlag = getFlag(_data, 0, 4);
    }

    /**
     * Reads four little-endian ints: the model at index and the components at index+4, +8 and +12.
     * For index 20 that means offsets 20, 24, 28 and 32. ColorValue then keeps only the components
     * its model uses.
     */
    private ColorValue readColor(int index) {
        int model = LittleEndian.getInt(_data, index);
        int q1 = LittleEndian.getInt(_data, index + 4);
        int q2 = LittleEndian.getInt(_data, index + 8);
        int q3 = LittleEndian.getInt(_data, index + 12);

        return new ColorValue(model, q1, q2, q3);
    }

    /**
     * Writes the model and only the components that model uses. For model 2, bytes index+8 through
     * index+15 keep their earlier contents, and for an unknown model only the model int is
     * written. A null color throws NullPointerException at the first getter call.
     */
    private void writeColor(int index, ColorValue color) {
        LittleEndian.putInt(_data, index, color.getColorModel());
        switch (color.getColorModel()) {
            case 0:
                LittleEndian.putInt(_data, index + 4, color.getRed());
                LittleEndian.putInt(_data, index + 8, color.getGreen());
                LittleEndian.putInt(_data, index + 12, color.getBlue());
                break;
            case 1:
                LittleEndian.putInt(_data, index + 4, color.getHue());
                LittleEndian.putInt(_data, index + 8, color.getSaturation());
                LittleEndian.putInt(_data, index + 12, color.getLuminance());
                break;
            case 2:
                LittleEndian.putInt(_data, index + 4, color.getIndex());
                break;
        }
    }

    /**
     * Sets flag position 0 and fills the slot at offset 4. None of the color setters can clear a
     * flag once it is set.
     */
    public void setFromColor(ColorValue color) {
        fromColor = color;
        fromColorFlag = true;
        setFlag(_data, 0, 0, fromColorFlag);
        writeColor(4, fromColor);
    }

    /**
     * Returns the type of this record
     *
     * @return the type of this record
     */
    @Override
    public long getRecordType() {
        return RecordTypes.TimeColorBehaviorAtom.typeID;
    }

    public boolean getFromColorFlag() {
        return fromColorFlag;
    }

    public boolean getToColorFlag() {
        return toColorFlag;
    }

    public boolean getByColorFlag() {
        return byColorFlag;
    }

    public ColorValue getFromColor() {
        return fromColor;
    }

    public ColorValue getToColor() {
        return toColor;
    }

    public ColorValue getByColor() {
        return byColor;
    }

    public boolean getHslDirectionFlag() {
        return hslDirectionFlag;
    }

    /**
     * Same pattern for the to color: flag position 1 and the slot at offset 20.
     */
    public void setToColor(ColorValue toColor) {
        this.toColor = toColor;
        toColorFlag = true;
        setFlag(_data, 0, 1, toColorFlag);
        writeColor(20, toColor);
    }


    /**
     * Same pattern for the by color: flag position 2 and the slot at offset 36.
     */
    public void setByColor(ColorValue byColor) {
        this.byColor = byColor;
        byColorFlag = true;
        setFlag(_data, 0, 2, byColorFlag);
        writeColor(36, byColor);
    }

    /**
     * The direction flags carry no payload bytes; only flag positions 3 and 4 change.
     */
    public void setRgbDirectionFlag(boolean rgbDirectionFlag) {
        this.rgbDirectionFlag = rgbDirectionFlag;
        setFlag(_data,0,3, this.rgbDirectionFlag);
    }

    public void setHslDirectionFlag(boolean hslDirectionFlag) {
        this.hslDirectionFlag = hslDirectionFlag;
        setFlag(_data, 0, 4, this.hslDirectionFlag);
    }
}
