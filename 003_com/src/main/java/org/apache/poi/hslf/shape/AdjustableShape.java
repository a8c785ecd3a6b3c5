package org.apache.poi.hslf.shape;

import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.pdfExport.PdfPath;

/**
 * Shape whose outline comes from a path preset looked up by its shape type. Adjustment values are
 * stored as Escher properties.
 */
public class AdjustableShape extends BaseShape {

    public AdjustableShape(final int pType) {
        this(pType, null);
    }

    public AdjustableShape(final int pType, final ShapeNode pParent) {
        super(null, pParent);

        // The container is created placeholdered only when the parent is a nested TextPlaceholder.
        // Any other parent, or none, gives a plain container.
        if ((null != pParent) && (pParent instanceof TextPlaceholder) && pParent.isNested()) {
            shapeRecord = initProperties(pType, true, false);
        } else {
            shapeRecord = initProperties(pType, false, false);
        }
    }

    public AdjustableShape(int type, ShapeNode parent, boolean initDefaults) {
        super(null, parent);

        if ((null != parent) && (parent instanceof TextPlaceholder) && parent.isNested()) {
            shapeRecord = initProperties(type, true, initDefaults);
        } else {
            shapeRecord = initProperties(type, false, initDefaults);
        }
    }

    /**
     * The caller's flag decides placeholdering directly, whatever the parent is.
     */
    public AdjustableShape(int type, ShapeNode parent, boolean initDefaults, boolean fromPlaceholder) {
        super(null, parent);
        shapeRecord = initProperties(type, fromPlaceholder, initDefaults);
    }

    /**
     * Wraps an existing record, so initProperties is never called and no defaults are written.
     */
    protected AdjustableShape(org.apache.poi.a.k pRecord, ShapeNode pParent) {
        super(pRecord, pParent);
    }

    /**
     * Create an outline path for this shape
     *
     * @param textRect bounds of the shape path
     * @return the shape path
     */
    @Override
    public PathPair createOutline(RectF textRect, ShapeRenderer renderer) {
        final Outline outline = PathPresets.getPreset(getShapeType());

        PathPair shapePathPair;

        // With no preset for this type, the outline falls back to textRect itself. The same path
        // object serves as both primary and secondary path.
        if (null == outline) {
            log.log(5, "Outline not found for " + ShapeUtil.getShapeName(getShapeType()));

            final PdfPath path = renderer.createPdfCanvas();
            path.addRect(textRect, Path.Direction.CW);
            shapePathPair = new PathPair();
            shapePathPair.primaryPath = path;
            shapePathPair.secondaryPath = path;
        } else {
            // The raw path is in the preset's own space; transformPath maps it into textRect.
            final PathPair rawPathPair = outline.createPath(this, renderer);

            // scale path
            shapePathPair = PathPresets.transformPath(rawPathPair, textRect, renderer);
        }

        return shapePathPair;
    }

    @Override
    protected void applyDefaults(final ShapeContext pContext) {
        setTextAnchor(1);
        setTextAlignment(1);
        setTextWrap(2);
    }

    @Override
    public RectF getOutlineBounds() {
        return computeBounds(getBounds());
    }

    /**
     * Used internally to create a new Autoshape,
     * by setting the appropriate options in the Escher container
     */
    protected org.apache.poi.a.k initProperties(final int pType, final boolean pPlaceholdered, boolean initDefaults) {
        // Set before setShapeType and the property writes below; callers store the returned record
        // again.
        shapeRecord = super.createContainer(pPlaceholdered);
        setShapeType(pType);

        // Defaults are written only on request; otherwise the container carries just the shape
        // type.
        if (initDefaults) {
            // default property values
            setEscherProperty((short) 385, 134217732);

            setEscherProperty((short) 385, 134217732);

            setEscherProperty((short) 387, 0x8000000);

            setEscherProperty((short) 447, 0x100010);

            setEscherProperty((short) 448, 0x8000001);

            setEscherProperty((short) 511, 0x80008);

            setEscherProperty((short) 513, 0x8000002);
        }

        return shapeRecord;
    }

    /*
    * Set adjustment value for the shape
    * @param idx  index of the adjustment value, 0 <= idx <= 9
    * @param val  value of the adjustment
    */
    public void setAdjustment(int idx, int val) {
        // Index 0..9 maps to property ids 0x0147..0x0150. For example, idx 2 writes 0x0149.
        if (idx < 0 || idx > 9) {
            throw new IllegalArgumentException("The index of an adjustment value must be in the [0, 9] range");
        }

        setEscherProperty((short) (0x0147 + idx), val);
    }

    /**
     * Maps the preset's path bounds into defaultBounds. Returns defaultBounds unchanged when there
     * is no preset or the preset gives no bounds.
     */
    public RectF computeBounds(final RectF defaultBounds) {
        RectF bounds = null;
        Outline outline = PathPresets.getPreset(getShapeType());

        if (null != outline) {
            bounds = outline.getPathBounds(this);

            if (null != bounds) {
                bounds = PathPresets.mapRect(bounds, defaultBounds);
            }
        }

        return null != bounds ? bounds : defaultBounds;
    }

    /**
     * Same id mapping as setAdjustment, so idx 0 reads 0x0147.
     */
    public org.apache.poi.a.aa getAdjustment(int idx) {
        return getEscherProperty((short) (0x0147 + idx));
    }
}
