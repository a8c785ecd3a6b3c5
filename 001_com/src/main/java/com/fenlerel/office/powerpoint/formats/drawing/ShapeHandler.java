/*
 * Parses a shape or connector element into one slide shape. Four child handlers fill a shared
 * drawing state: non-visual properties, read under the element name given to the constructor, plus
 * shape properties, style and text body. startElement re-initializes that state from the slide
 * state's shape styles, and endElement builds the shape and adds it to the slide.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.shape.NvSpPrHandler;
import com.fenlerel.office.OOXML.drawing.shape.ShapePropertiesHandler;
import com.fenlerel.office.OOXML.drawing.shape.ShapeStyleHandler;
import com.fenlerel.office.OOXML.drawing.shape.text.BodyHandler;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.SlideMasterInfo;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

import org.xml.sax.Attributes;

public class ShapeHandler extends MappedElementHandler
{
    /**
     * One drawing state per handler instance, reused for each element this instance parses.
     */
    SlideMasterInfo drawingState = new SlideMasterInfo();


    public ShapeHandler( String mainElement)
    {
        // The base class is always given "sp", even when this instance handles a connector; only
        // the non-visual child name differs.
        super("sp");
        childFactories = new LocalLocationFactory[]
        {
           new NamedElementHandler(mainElement, new NvSpPrHandler( drawingState)),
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
        super.startElement(ns, attrs, context);
    }

    @Override
    protected void endElement( BaseOoxmlHandler context)
    {
        SlideContext state = (SlideContext) context.getState();
        // The shape is built before the base end handling, once all four children have run.
        state.addShape( drawingState.buildShape( state));
        super.endElement(context);
    }
}
