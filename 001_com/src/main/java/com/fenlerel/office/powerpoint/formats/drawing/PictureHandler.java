/*
 * Parses a pic element into a picture shape. Child handlers fill one drawing state with non-visual
 * properties, shape properties, style and text body. The inner blip fill handler copies the image
 * relationship id, four offsets and flags out of a static shared state. When the element ends, the
 * relationship id is resolved to a part and that part is added to the slide as a picture. Its
 * index, offsets and flags go into the drawing state before the shape is built and added.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.IntPair;
import com.fenlerel.office.OOXML.drawing.PartData;
import com.fenlerel.office.OOXML.drawing.ShapeParseContext;
import com.fenlerel.office.OOXML.drawing.shape.BlipHandler;
import com.fenlerel.office.OOXML.drawing.shape.NvSpPrHandler;
import com.fenlerel.office.OOXML.drawing.shape.ShapePropertiesHandler;
import com.fenlerel.office.OOXML.drawing.shape.ShapeStyleHandler;
import com.fenlerel.office.OOXML.drawing.shape.text.BodyHandler;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.SlideMasterInfo;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

import org.xml.sax.Attributes;

public class PictureHandler extends MappedElementHandler
{
    /**
     * Static, so every PictureHandler and every BlipFillHandler share this one state. Each fill
     * handler copies it and resets it at its own end, so one blipFill must end before the next one
     * starts.
     */
    static IntPair blipFillState = new IntPair();

    SlideMasterInfo drawingState = new SlideMasterInfo();
    private String blipRelId;
    private int flags;
    /**
     * The four offsets stay null when the blip fill gave none, and they are passed to setPadding
     * as they are.
     */
    private Integer leftOffset;
    private Integer topOffset;
    private Integer rightOffset;
    private Integer bottomOffset;

    public PictureHandler()
    {
        super("pic");

        childFactories = new LocalLocationFactory[]
            {
               new NamedElementHandler("nvPicPr", new NvSpPrHandler( drawingState)),
               new NamedElementHandler("blipFill", new BlipFillHandler()),
               new NamedElementHandler("spPr", new ShapePropertiesHandler( drawingState)),
               new NamedElementHandler("style", new ShapeStyleHandler( drawingState)),
               new NamedElementHandler("txBody", new BodyHandler( drawingState.getTextBody()))
            };
    }

    @Override
    public void startElement(String ns, Attributes attrs, BaseOoxmlHandler context)
    {
        SlideShowState state = (SlideShowState) context.getState();
        drawingState.init( state.getShapeStyles(), state);
        // Per-picture fields are cleared here because the handler instance is reused. A pic with
        // no blipFill therefore ends with a null relationship id.
        blipRelId = null;
        flags = 0;
        leftOffset = topOffset = rightOffset = bottomOffset = null;
        super.startElement(ns, attrs, context);
    }

    @Override
    protected void endElement( BaseOoxmlHandler context)
    {
        SlideContext state = (SlideContext) context.getState();
        drawingState.setShapeType( 75);
        // With no relationship id, or one that resolves to no part, no picture, padding or flags
        // are set, but a shape is still added.
        if ( blipRelId != null)
        {
            PartData part = ((ShapeParseContext)context).getPart(blipRelId);
            if ( part != null)
            {
                int mode = state.addPicture(part );
                drawingState.setMode(mode);
                drawingState.setPadding( leftOffset, topOffset, rightOffset, bottomOffset);
                drawingState.setFontScale( flags);
            }
        }
        
        state.addShape( drawingState.buildShape( state));
        super.endElement(context);
    }
    

    /**
     * An inner class, so that its end handling can write the enclosing handler's per-picture
     * fields.
     */
    class BlipFillHandler extends BlipHandler
    {
        public BlipFillHandler()
        {
            super( blipFillState);
        }

        @Override
        protected void endElement(BaseOoxmlHandler context)
        {
            super.endElement(context);
            // copy the shared blip fill state, then clear it for the next picture
            blipRelId = blipFillState.getRelationshipId();
            leftOffset = blipFillState.left;
            topOffset = blipFillState.top;
            bottomOffset = blipFillState.bottom;
            rightOffset = blipFillState.right;
            flags = blipFillState.stateFlags;
            blipFillState.reset();
        }
    }
}
