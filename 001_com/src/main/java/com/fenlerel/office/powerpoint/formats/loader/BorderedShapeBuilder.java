/*
 * Builds a shape with up to four borders on top of the base shape build, filling gaps from an
 * optional ShapeDefaults template. buildShape routes to buildBorderedShape, which copies the
 * template's fill when none is set, runs the base build, then for slots 0 to 3 takes the builder's
 * own border or else the template's, and attaches an n made by the factory. setBase must supply
 * the factory before any slot resolves to a border.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.drawing.style.BorderInfo;
import com.fenlerel.office.OOXML.drawing.style.ShapeDefaults;
import com.fenlerel.office.OOXML.drawing.text.bullets.BulletOverride;

import org.apache.poi.hslf.model.al;
import org.apache.poi.hslf.model.am;
import org.apache.poi.hslf.model.n;
import org.apache.poi.hslf.model.w;

public class BorderedShapeBuilder extends ShapeBuilder
{
    /**
     * Eight slots indexed by the int given to setBorderStyle; only slots 0 to 3 are read while
     * building, and a null slot falls back to the template's slot.
     */
    public BorderInfo[] borderStyles = new BorderInfo[8];
    ShapeDefaults baseShape;
    al factory;

    public am buildBorderedShape(SlideContext context)
    {
        // The builder's own fill wins; the template's fill is used only when none was set and a
        // template exists.
        if (fillInfo == null && baseShape != null)
            fillInfo = baseShape.fillInfo;
        
        // Fixed value assigned before the base build, so it is in place while super.buildShape
        // runs.
        cropX = 21;
        // Calls the base build directly, not buildShape, which would lead back here; the cast
        // throws ClassCastException unless the base returns an am.
        am shape = (am)super.buildShape(context);

        // Slots 0, 1, 2 and 3 go to shape.a, b, c and d in that order; a slot that resolves to
        // null skips its call.
        BorderInfo borderStyle = resolveBorderStyle(0);
        if (borderStyle != null)
            shape.a(createBorder(borderStyle));

        borderStyle = resolveBorderStyle(1);
        if (borderStyle != null)
            shape.b(createBorder(borderStyle));

        borderStyle = resolveBorderStyle(2);
        if (borderStyle != null)
            shape.c(createBorder(borderStyle));

        borderStyle = resolveBorderStyle(3);
        if (borderStyle != null)
            shape.d(createBorder(borderStyle));

        return shape;
    }
    
    @Override
    public w buildShape(SlideContext context)
    {
        return buildBorderedShape(context);
    }

    public void setBase(ShapeDefaults baseShape, al factory)
    {
        this.baseShape = baseShape;
        this.factory = factory;

    }

    /**
     * param must be 0 to 7 or the array write throws ArrayIndexOutOfBoundsException; storing null
     * lets the template's border apply again.
     */
    public void setBorderStyle(int param, BorderInfo info)
    {
        borderStyles[param] = info; 
    }

    /**
     * The builder's slot first, then the template's slot, else null.
     */
    private BorderInfo resolveBorderStyle(int param)
    {
        if (borderStyles[param] != null)
            return borderStyles[param];
        if (baseShape != null && baseShape.borderStyles[param] != null)
            return baseShape.borderStyles[param];
        return null;
    }

    /**
     * Uses the factory from setBase; with none set this throws NullPointerException.
     */
    private n createBorder(BorderInfo info)
    {
        n shape = factory.bpm();
        applyShapeProperties(shape, info); 
        return shape;
    }

    /**
     * Null when no template was given.
     */
    @Override
    protected BulletOverride getBulletOverride()
    {
        return baseShape != null ? baseShape.bulletOverride : null;
    }

    /**
     * Starts at 1; setColumnSpan stores any value without checking.
     */
    int columnSpan = 1;

    public void setColumnSpan(int value)
    {
        columnSpan = value;
    }
    
    public int getColumnSpan()
    {
        return columnSpan;
    }
}
