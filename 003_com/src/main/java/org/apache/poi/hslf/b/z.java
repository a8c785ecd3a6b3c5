package org.apache.poi.hslf.b;

import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;

/**
 * A preset geometry: its outline path in a 21600 by 21600 space and the rectangle its text goes
 * in. Some presets are drawn without line or fill, or mirrored.
 */
public abstract class z {

    protected boolean eil;
    protected boolean eim;
    protected boolean ein;

    /**
     * The outline for the shape's bounds and adjust values.
     */
    public abstract t a(aa bounds, ShapeRenderer renderer);

    /**
     * The text rectangle in the preset space; the whole space unless the preset insets it.
     */
    public RectF a(aa bounds) {
        return new RectF(0, 0, 21600, 21600);
    }

    public void b(boolean noLine, boolean noFill, boolean flipH) {
        this.eil = noLine;
        this.eim = noFill;
        this.ein = flipH;
    }

    public boolean aJG() {
        return this.eil;
    }

    public boolean aJH() {
        return this.eim;
    }

    public boolean aJI() {
        return this.ein;
    }
}
