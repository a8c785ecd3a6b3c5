/*
 * Creates and lays out an auto-shape built on at. The constructors decide whether initProperties
 * runs with the placeholdered flag, and whether it writes a fixed set of default property values.
 * The path method a looks up an outline by the type from aJl() and scales the outline's path into
 * the requested rectangle, using a plain rectangle when no outline exists. v uses the same outline
 * lookup for bounds. eu and getAdjustment share one id scheme for adjustment values, 0x0147 plus
 * the index.
 */
package org.apache.poi.hslf.b;

import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.pdfExport.PdfPath;

public class AutoShape extends at {

    public AutoShape(final int pType) {
        this(pType, null);
    }

    public AutoShape(final int pType, final w pParent) {
        super(null, pParent);

        // The placeholdered flag is true only when the parent is non-null, is a v and its aJt()
        // returns true. This constructor never writes the default values.
        if ((null != pParent) && (pParent instanceof v) && pParent.aJt()) {
            ehW = initProperties(pType, true, false);
        } else {
            ehW = initProperties(pType, false, false);
        }
    }

    public AutoShape(int type, w parent, boolean initDefaults) {
        super(null, parent);

        if ((null != parent) && (parent instanceof v) && parent.aJt()) {
            ehW = initProperties(type, true, initDefaults);
        } else {
            ehW = initProperties(type, false, initDefaults);
        }
    }

    /**
     * Unlike the other constructors, this one takes the placeholdered flag straight from the
     * caller and does not inspect the parent.
     */
    public AutoShape(int type, w parent, boolean initDefaults, boolean fromPlaceholder) {
        super(null, parent);
        ehW = initProperties(type, fromPlaceholder, initDefaults);
    }

    protected AutoShape(org.apache.poi.a.k pRecord, w pParent) {
        super(pRecord, pParent);
    }

    /**
     * Create an outline path for this shape
     *
     * @param textRect bounds of the shape path
     * @return the shape path
     */
    @Override
    public t a(RectF textRect, ShapeRenderer renderer) {
        // The outline is chosen by the shape type from aJl(), the same lookup that v uses.
        final z outline = b.ys(aJl());

        t shapePathPair;

        // With no outline, a message naming the type is logged. The bare rectangle path is then
        // stored in both ehR and ehS, so both fields refer to one object.
        if (null == outline) {
            eeJ.f(5, "Outline not found for " + ae.yR(aJl()));

            final PdfPath path = renderer.createPdfCanvas();
            path.addRect(textRect, Path.Direction.CW);
            shapePathPair = new t();
            shapePathPair.ehR = path;
            shapePathPair.ehS = path;
        } else {
            final t rawPathPair = outline.a(this, renderer);

            // scale path
            shapePathPair = b.a(rawPathPair, textRect, renderer);
        }

        return shapePathPair;
    }

    @Override
    protected void a(final ar pContext) {
        yP(1);
        yQ(1);
        zm(2);
    }

    @Override
    public RectF aLt() {
        // Starts from v(TK()), which is the outline bounds or TK() itself, and shrinks it by the
        // four insets. For example, bounds 0,0,100,50 with every inset 5 become 5,5,95,45.
        RectF bounds = v(TK());
        bounds.left += getInsetLeft();
        bounds.top += getInsetTop();
        bounds.right -= getInsetRight();
        bounds.bottom -= getInsetBottom();
        return bounds;
    }

    /**
     * Used internally to create a new Autoshape,
     * by setting the appropriate options in the Escher container
     */
    protected org.apache.poi.a.k initProperties(final int pType, final boolean pPlaceholdered, boolean initDefaults) {
        // ehW is replaced before dB and the d calls run. The constructor then assigns the returned
        // record to ehW again, so both assignments hold the same object.
        ehW = super.eP(pPlaceholdered);
        dB(pType);

        if (initDefaults) {
            // default property values
            d((short) 385, 134217732);

            d((short) 385, 134217732);

            d((short) 387, 0x8000000);

            d((short) 447, 0x100010);

            d((short) 448, 0x8000001);

            d((short) 511, 0x80008);

            d((short) 513, 0x8000002);
        }

        return ehW;
    }

    /*
    * Set adjustment value for the shape
    * @param idx  index of the adjustment value, 0 <= idx <= 9
    * @param val  value of the adjustment
    */
    public void eu(int idx, int val) {
        if (idx < 0 || idx > 9) {
            throw new IllegalArgumentException("The index of an adjustment value must be in the [0, 9] range");
        }

        // Index 0 maps to property id 0x0147 and index 9 to 0x0150. getAdjustment reads the same
        // ids but does not check the range.
        d((short) (0x0147 + idx), val);
    }

    public RectF v(final RectF defaultBounds) {
        RectF bounds = null;
        z outline = b.ys(aJl());

        if (null != outline) {
            // The outline's bounds are combined with defaultBounds through b.c. If there is no
            // outline, or outline.a returns null, defaultBounds is returned unchanged.
            bounds = outline.a(this);

            if (null != bounds) {
                bounds = b.c(bounds, defaultBounds);
            }
        }

        return null != bounds ? bounds : defaultBounds;
    }

    public org.apache.poi.a.aa getAdjustment(int idx) {
        return ad((short) (0x0147 + idx));
    }
}
