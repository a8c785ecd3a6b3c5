/*
 * Reads the attributes of one shadow element into a shared ShadowData and, when the element ends,
 * hands that data to the shape info. The data is cleared at each start, so values from an earlier
 * shadow element do not carry over into the next.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ShapeInfo;
import com.fenlerel.office.OOXML.drawing.shape.AttributeHandler;

import org.xml.sax.Attributes;

public class ShadowAttributesHandler extends AttributeHandler
{
    ShadowData shadowData;
    ShapeInfo context;

    /**
     * The starter argument is not stored or used.
     */
    public ShadowAttributesHandler( String starter, ShapeInfo context, AttributeHandler.Context shapeCtx, ShadowData shadowData)
    {
        super( shapeCtx);
        this.shadowData = shadowData;
        this.context = context;
    }

    @Override
    public void startElement(String ns, Attributes attrs, BaseOoxmlHandler context)
    {
        shadowData.clear();
        String attr;

        // Integer attributes are parsed with Integer.parseInt, so a non-integer value throws
        // NumberFormatException. An absent attribute keeps the cleared value 0.
        attr = getAttribute(attrs, "blurRad", context);
        if ( attr != null)
            shadowData.blurRadius = Integer.parseInt(attr);

        attr = getAttribute(attrs, "dist", context);
        if ( attr != null)
            shadowData.distance = Integer.parseInt(attr);

        attr = getAttribute(attrs, "dir", context);
        if ( attr != null)
            shadowData.direction = Integer.parseInt(attr);

        // The two scales default to 100000 when absent, not to the cleared 0. For example,
        // sx="50000" with no sy gives scaleX 50000 and scaleY 100000.
        attr = getAttribute(attrs, "sx", context);
        if ( attr != null)
            shadowData.scaleX = Integer.parseInt(attr);
        else shadowData.scaleX = 100000;

        attr = getAttribute(attrs, "sy", context);
        if ( attr != null)
            shadowData.scaleY = Integer.parseInt(attr);
        else shadowData.scaleY = 100000;

        attr = getAttribute(attrs, "kx", context);
        if ( attr != null)
            shadowData.skewX = Integer.parseInt(attr);

        attr = getAttribute(attrs, "ky", context);
        if ( attr != null)
            shadowData.skewY = Integer.parseInt(attr);

        // Alignment is taken as returned and is null when algn is absent, in line with the null
        // checks above.
        shadowData.alignment = getAttribute(attrs, "algn", context);
        super.startElement(ns, attrs, context);
    }

    @Override
    protected void endElement(BaseOoxmlHandler parseContext)
    {
        // The data is applied at the end, after any child element has run, not at start.
        context.applyShadow( shadowData);
        super.endElement(parseContext);
    }

}
