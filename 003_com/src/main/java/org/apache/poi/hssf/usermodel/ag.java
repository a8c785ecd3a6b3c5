package org.apache.poi.hssf.usermodel;

/**
 * Base of the drawing objects of a sheet: the group that holds the shape, its anchor and its fill
 * color.
 */
public abstract class ag {

    /** The fill color as Escher stores it: 0x08 in the top byte names a palette index. */
    protected int eIM = 0x08000009;

    private final ag parent;
    private final e anchor;

    ag() {
        this(null, null);
    }

    ag(ag parent, e anchor) {
        this.parent = parent;
        this.anchor = anchor;
    }

    public ag getParent() {
        return parent;
    }

    public e getAnchor() {
        return anchor;
    }

    public int getFillColor() {
        return eIM;
    }

    public void setFillColor(int color) {
        eIM = color;
    }
}
