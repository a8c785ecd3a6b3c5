/*
 * Base for math layout nodes: subclasses supply measureContent and drawContent, and this class
 * wraps them. measure runs measureContent inside a canvas save and restore and sets measured on
 * success. If it throws an Exception, measure zeroes every metric and clears measured. draw does
 * nothing unless measured is set. _size is a relative size step kept within -2 to 2 by
 * increaseSize and decreaseSize, although setSize stores any value. The child list and the layout
 * metrics are transient, so default serialization keeps only the properties and the size.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class MathElement implements MathBox, Serializable {
    private static final long serialVersionUID = -4849530656732545737L;
    /**
     * Transient, so serialization does not carry it; subclasses rebuild it through setElements, as
     * OMath's readObject does.
     */
    protected transient ArrayList<MathElement> _elements;
    protected HashMapElementProperties _properties;
    protected transient int _width;
    /**
     * getHeight is ascent plus descent. The top and bottom extents are set separately by each
     * subclass, and parents use them when stacking parts.
     */
    protected transient int descent;
    protected transient int ascent;
    protected transient int topExtent;
    protected transient int bottomExtent;
    protected int _size = 0;
    /**
     * Set only by a measure call that completed; draw checks it before drawing anything.
     */
    transient boolean measured = false;

    protected abstract void drawContent(DocumentModel model, DrawingCanvas canvas, float x, float y);

    protected abstract void measureContent(DocumentModel model, DrawingCanvas canvas);

    public ArrayList<MathElement> getElements() {
        return this._elements;
    }

    public void increaseSize() {
        // Example: at 2 another increaseSize leaves the size at 2, and at -2 decreaseSize leaves
        // it at -2.
        if (this._size < 2) {
            this._size++;
        }
    }

    public void decreaseSize() {
        if (this._size > -2) {
            this._size--;
        }
    }

    @Override
    public int getAscent() {
        return this.ascent;
    }

    public HashMapElementProperties getProperties() {
        return this._properties;
    }

    public int getDescent() {
        return this.descent;
    }

    public int getTopExtent() {
        return this.topExtent;
    }

    public int getBottomExtent() {
        return this.bottomExtent;
    }

    @Override
    public void draw(DocumentModel model, DrawingCanvas canvas, float x, float y) {
        // Exceptions from drawContent are caught here, so restore still runs after them.
        canvas.save(2);
        try {
            if (this.measured) {
                drawContent(model, canvas, x, y);
            }
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
            assert false;
        }
        canvas.restore();
    }

    public void setProperties(HashMapElementProperties properties) {
        this._properties = properties;
    }

    @Override
    public void measure(DocumentModel model, DrawingCanvas canvas) {
        canvas.save(2);
        try {
            measureContent(model, canvas);
            this.measured = true;
        } catch (Exception e) {
            // A failed child reports zero size, so a parent adding up its children gets no stale
            // values.
            this.bottomExtent = 0;
            this.topExtent = 0;
            this.ascent = 0;
            this.descent = 0;
            this._width = 0;
            this.measured = false;
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
            assert false;
        }
        canvas.restore();
    }

    @Override
    public int getHeight() {
        return this.ascent + this.descent;
    }

    @Override
    public int getWidth() {
        return this._width;
    }

    /**
     * Returns null when no property map has been set.
     */
    public Property getProperty(int propertyId) {
        return this._properties == null ? null : this._properties.getProperty(propertyId);
    }

    /**
     * Stores the value without the -2 to 2 limit that the step methods keep.
     */
    public void setSize(int size) {
        this._size = size;
    }

    public abstract void setElements(ArrayList<MathElement> elements);
}
