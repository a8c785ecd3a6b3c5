// Stand-in for the sfntly font library: the head table, as Apache FontBox reads it (HeaderTable).
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.g;

import org.apache.fontbox.ttf.HeaderTable;

public class FontHeaderTable extends g {
    public enum MacStyle {
        Bold, Italic, Underline, Outline, Shadow, Condensed, Extended;

        public int mask() {
            return 1 << ordinal();
        }
    }

    private final HeaderTable head;

    public FontHeaderTable(HeaderTable head) {
        super(Tag.head);
        this.head = head;
    }

    public int unitsPerEm() {
        return head.getUnitsPerEm();
    }

    /** The bounding box values as stored, 16 bits unsigned; callers sign-extend them. */
    public int xMin() {
        return head.getXMin() & 0xffff;
    }

    public int yMin() {
        return head.getYMin() & 0xffff;
    }

    public int xMax() {
        return head.getXMax() & 0xffff;
    }

    public int yMax() {
        return head.getYMax() & 0xffff;
    }

    /** macStyle */
    public int gn() {
        return head.getMacStyle();
    }
}
