/*
 * Dispatches outer, inner and preset shadow elements in namespace -1000 to attribute handlers that
 * share one ShadowData and the given shape info. It also acts as their attribute context. Color
 * lookups go to the shape info's context, and an applied color's RGB and alpha are stored in the
 * shared data.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.drawing.ShapeInfo;
import com.fenlerel.office.OOXML.drawing.shape.AttributeHandler;
import com.fenlerel.office.OOXML.drawing.theme.XmlContextSource;

import java.util.HashMap;

public class ShadowEffectsHandler extends MappedElementHandler implements AttributeHandler.Context
{
    private ShadowData shadowData = new ShadowData();
    private ShapeInfo context;

    public ShadowEffectsHandler( ShapeInfo context)
    {
        // No element name is given to the base class.
        super(null);
        this.context = context;
        HashMap map = new HashMap<>();
        // All three handlers write into the same ShadowData, and each one clears it when it
        // starts.
        map.put( "outerShdw", new ShadowAttributesHandler( "innerShdw", context, this, shadowData));
        map.put( "innerShdw", new ShadowAttributesHandler( "innerShdw", context, this, shadowData));
        map.put( "prstShdw", new ShadowAttributesHandler( "prstShdw", context, this, shadowData));

        namespaceChildParsers.put( -1000, map);
    }

    public XmlContextSource getShapeContext()
    {
        return context.getContext();
    }

    /**
     * The name argument is ignored; only the color value's RGB and alpha are kept, which replaces
     * any earlier color.
     */
    public void applyColor( String context, ColorValue colorValue)
    {
        shadowData._color = colorValue.getRgb();
        shadowData.alpha = colorValue.getAlpha();
    }

    public ColorValue lookupColor( String id)
    {
        return this.context.getContext().getColor(id);
    }
}
