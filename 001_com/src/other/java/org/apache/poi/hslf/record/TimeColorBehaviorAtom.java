/*
 * Holds a color behavior record whose 52-byte body has a flag word at offset 0 followed by three
 * 16-byte color slots at offsets 4, 20 and 36. The parsing constructor reads each slot into a
 * ColorValue only when its flag is set, and each setter sets the flag and rewrites the slot so the
 * body matches the fields.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

public class TimeColorBehaviorAtom extends a {
    private boolean hasColorA;
    private ColorValue colorA;
    private boolean hasColorB;
    private ColorValue colorB;
    private boolean hasColorC;
    private ColorValue colorC;
    private boolean flagA;
    private boolean flagB;
	
	public TimeColorBehaviorAtom() {
        aAk = D(0, 0, (int)bqu(), 52);
        _data = new byte[52];
    }

	protected TimeColorBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);

	    // J indexes 0 to 2 mark colors A to C and 3 and 4 the two plain flags; a color whose flag
	    // is clear stays null.
	    hasColorA = J(_data, 0, 0);
	    if (hasColorA) colorA = readColor(4);

	    hasColorB = J(_data, 0, 1);
	    if (hasColorB) colorB = readColor(20);

	    hasColorC = J(_data, 0, 2);
	    if (hasColorC) colorC = readColor(36);

	    flagA = J(_data, 0, 3);
	    flagB = J(_data, 0, 4);
	}

    public boolean hasColorA() {
        return hasColorA;
    }

    public boolean hasColorB() {
        return hasColorB;
    }

    public boolean hasColorC() {
        return hasColorC;
    }

    /**
     * A slot is four ints, the type then three values, so the slot at 20 spans bytes 20 to 35 and
     * the last one, at 36, ends exactly at byte 52.
     */
    private ColorValue readColor(int pos) {
        int colorType = LittleEndian.getInt(_data, pos);

        int valA = LittleEndian.getInt(_data, pos+4);
        int valB = LittleEndian.getInt(_data, pos+8);
        int valC = LittleEndian.getInt(_data, pos+12);

        return new ColorValue(colorType, valA, valB, valC);
    }

    private void writeColor(int pos, ColorValue value) {
        int colorType = value.getColorType();

        LittleEndian.putInt(_data, pos, colorType);

        // Only the values the type uses are written: type 2 writes the index at pos+4 and leaves
        // pos+8 and pos+12 as they were, and an unknown type writes the type alone.
        switch (colorType) {
        case 0:
            LittleEndian.putInt(_data, pos+4, value.getRed());
            LittleEndian.putInt(_data, pos+8, value.getGreen());
            LittleEndian.putInt(_data, pos+12, value.getBlue());
            break;
        case 1:
            LittleEndian.putInt(_data, pos+4, value.getHue());
            LittleEndian.putInt(_data, pos+8, value.getSaturation());
            LittleEndian.putInt(_data, pos+12, value.getLuminance());
            break;
        case 2:
            LittleEndian.putInt(_data, pos+4, value.getIndex());
            break;
        }
    }

    @Override
    public long bqu() {
        return bn.TimeColorBehaviorAtom.fcF;
    }

    public ColorValue getColorA() {
        return colorA;
    }

    public ColorValue getColorB() {
        return colorB;
    }

    public ColorValue getColorC() {
        return colorC;
    }

    public void setColorA(ColorValue colorA) {
        this.colorA = colorA;
        hasColorA = true;
        // A null color gets through this flag step, then throws in writeColor when its type is
        // read.
        a(_data, 0, 0, hasColorA);
        writeColor(4, colorA);
    }

    public void setColorB(ColorValue colorB) {
        this.colorB = colorB;
        hasColorB = true;
        a(_data, 0, 1, hasColorB);
        writeColor(20, colorB);
    }

    public void setColorC(ColorValue colorC) {
        this.colorC = colorC;
        hasColorC = true;
        a(_data, 0, 2, hasColorC);
        writeColor(36, colorC);
    }

    public void setFlagA(boolean flagA) {
        this.flagA = flagA;
        a(_data, 0, 3, this.flagA);
    }

    public void setFlagB(boolean flagB) {
        this.flagB = flagB;
        a(_data, 0, 4, this.flagB);
    }

    public boolean isFlagB() {
        return flagB;
    }
}
