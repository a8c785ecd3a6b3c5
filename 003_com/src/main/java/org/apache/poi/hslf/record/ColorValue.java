/*
 * Holds one color as a model code plus up to three component ints: model 0 fills red, green and
 * blue, model 1 fills hue, saturation and luminance, and model 2 fills only index. The getters
 * return the stored fields, and toString renders them according to the model.
 */
package org.apache.poi.hslf.record;

public class ColorValue {

    private int colorModel,
        red, green, blue, hue, saturation, luminance, index;

    public ColorValue(int colorModel, int x1, int x2, int x3) {
        this.colorModel = colorModel;

        // Components of the models not chosen stay 0. For any other model code only colorModel is
        // stored, and toString then returns "unknown".
        if(colorModel == 0) {
            this.red = x1;
            this.green = x2;
            this.blue = x3;
        } else if(colorModel == 1) {
            this.hue = x1;
            this.saturation = x2;
            this.luminance = x3;
        } else if(colorModel == 2) {
            // For index colors x2 and x3 are dropped.
            this. index = x1;
        }
    }

    public int getColorModel() {
        return colorModel;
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

    public int getBlue() {
        return blue;
    }

    public int getGreen() {
        return green;
    }

    public int getRed() {
        return red;
    }

    @Override
    public String toString() {
        String str;
        switch(colorModel) {
        case 0:
            str = String.format("RGB(%d, %d, %d)", red, green, blue);
            break;
        case 1:
            str = String.format("HSL(%d, %d, %d)", hue, saturation, luminance);
            break;
        case 2:
            str = String.format("INDEX_COLOR(%d)", index);
            break;
        default:
            str = "unknown";
            break;
        }

        return str;
    }
}
