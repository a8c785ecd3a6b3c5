/*
 * Holds one colour as a type code and up to three integers, read either as red, green and blue, as
 * hue, saturation and luminance, or as a single index, and renders it as text by the same code.
 */
package org.apache.poi.hslf.record;

public class ColorValue {

    private int colorType;

    private int red;
    private int green;
    private int blue;

    private int hue;
    private int saturation;
    private int luminance;

    private int index;

    public ColorValue(int colorType, int valA, int valB, int valC) {
        this.colorType = colorType;

        // Type 0 fills the RGB fields, 1 the HSL fields and 2 only index from valA; any other type
        // stores no value, so every getter but getColorType returns 0 and toString gives unknown.
        if (colorType == 0) {
            red = valA;
            green = valB;
            blue = valC;
        } else if (colorType == 1) {
            hue = valA;
            saturation = valB;
            luminance = valC;
        } else if (colorType == 2) {
            index = valA;
        }
    }

    public int getColorType() {
        return colorType;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getHue() {
        return hue;
    }

    public int getSaturation() {
        return saturation;
    }

    public int getLuminance() {
        return luminance;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        String colorValue;
        switch (colorType) {
        case 0:
            colorValue = String.format("RGB(%d, %d, %d)", red, green, blue);
            break;
        case 1:
            colorValue = String.format("HSL(%d, %d, %d)", hue, saturation, luminance);
            break;
        case 2:
            colorValue = String.format("INDEX_COLOR(%d)", index);
            break;
        default:
            colorValue = "unknown";
        }
        return colorValue;
    }

}
