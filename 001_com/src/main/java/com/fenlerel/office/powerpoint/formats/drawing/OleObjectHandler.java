/*
 * Turns an oleObj element into a slide shape. The slide state maps the spid attribute to a
 * relationship id, and the related OLE part is added as a picture whose index goes into the shared
 * drawing state. When the element ends, the handler sets shape type 75 and adds the built shape to
 * the slide.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ViewContext;
import com.fenlerel.office.OOXML.drawing.ShapeParseContext;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.SlideMasterInfo;

import org.xml.sax.Attributes;

public class OleObjectHandler extends ViewContext
{
    SlideMasterInfo drawingState;

    public OleObjectHandler( SlideMasterInfo drawingState)
    {
        super(-1,"oleObj");
        this.drawingState = drawingState;

    }

    @Override
    public void startElement(String ns, Attributes attrs, BaseOoxmlHandler context)
    {
        String spid = attrs.getValue("spid");
        // With no spid, or no relationship id for it, no picture is added. A shape is still built
        // when the element ends.
        if ( spid != null)
        {
            SlideContext state = (SlideContext) context.getState();
            String relid = state.getOleRelationshipId(spid);

            if ( relid != null )
            {
                // The parse context must also be a ShapeParseContext, because this cast is
                // unchecked.
                int index = state.addPicture( ((ShapeParseContext)context).getOlePart(relid));
                drawingState.setMode(index);
            }
        }
        super.startElement(ns, attrs, context);
    }

    /**
     * Children of oleObj are skipped whole.
     */
    public void skipElement( BaseOoxmlHandler context, String name, Attributes attrs)
    {
        context.skipCurrentElement();
        return;
    }

    @Override
    protected void endElement( BaseOoxmlHandler context)
    {
        super.endElement(context);
        SlideContext ctx = (SlideContext) context.getState();
        drawingState.setShapeType( 75 );
        ctx.addShape( drawingState.buildShape( ctx));
    }

}
