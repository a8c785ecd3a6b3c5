/*
 * An Android Path that also holds a rectangle and a Region.Op mode, which is REPLACE unless set.
 * Both values are only stored and returned here.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

public class ClipPath extends Path {
    Region.Op clipMode = Region.Op.REPLACE;
    RectF clipRect;

    public RectF getClipRect() {
        return clipRect;
    }

    public Region.Op getClipMode() {
        return clipMode;
    }

    public void setClipMode(Region.Op clipMode) {
        this.clipMode = clipMode;
    }

    public void setClipRect(RectF clipRect) {
        this.clipRect = clipRect;
    }
}
