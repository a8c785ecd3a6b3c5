// Stand-in for the sfntly font library: the head table.
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

public class FontHeaderTable extends g {
    public enum MacStyle {
        Bold, Italic, Underline, Outline, Shadow, Condensed, Extended;

        public int mask() {
            return 1 << ordinal();
        }
    }

    public FontHeaderTable(byte[] data) {
        super(Tag.head, data);
    }

    public int unitsPerEm() {
        return u16(18);
    }

    /** The bounding box values as stored, 16 bits unsigned; callers sign-extend them. */
    public int xMin() {
        return u16(36);
    }

    public int yMin() {
        return u16(38);
    }

    public int xMax() {
        return u16(40);
    }

    public int yMax() {
        return u16(42);
    }

    /** macStyle */
    public int gn() {
        return u16(44);
    }

    public int indexToLocFormat() {
        return s16(50);
    }
}
