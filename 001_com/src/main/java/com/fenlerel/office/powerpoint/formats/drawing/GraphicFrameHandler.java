/*
 * Parses a graphicFrame element into one shape. The non-visual properties, transform and graphic
 * data handlers all share one drawing state. startElement re-initializes that state from the slide
 * state's shape styles and sets shape type 75 before any child runs. endElement builds the shape
 * from what the children wrote and adds it to the slide before the base end handling.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

import com.fenlerel.office.OOXML.ChildParser;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.shape.NvSpPrHandler;
import com.fenlerel.office.OOXML.drawing.shape.TransformParser;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.SlideMasterInfo;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

import org.xml.sax.Attributes;

public class GraphicFrameHandler extends MappedElementHandler
{
    /**
     * One drawing state per handler instance. It is reused for each frame this instance parses and
     * is re-initialized at each start.
     */
    SlideMasterInfo drawingState = new SlideMasterInfo();

    public GraphicFrameHandler()
    {
        super("graphicFrame");

        // The graphic element is only passed through; its graphicData child goes to the handler
        // that dispatches on oleObj, tbl and chart.
        childFactories = new LocalLocationFactory[]
        {
            new NamedElementHandler("nvGraphicFramePr", new NvSpPrHandler( drawingState)),
            new NamedElementHandler("xfrm",new TransformParser( drawingState)),
            new LocalLocationFactory(-1000,"graphic", new ChildParser(-1000,"graphicData", new GraphicDataHandler( drawingState)))
        };

    }

    @Override
    public void startElement(String ns, Attributes attrs, BaseOoxmlHandler context)
    {
        SlideShowState state = (SlideShowState) context.getState();
        drawingState.init( state.getShapeStyles(), state);
        drawingState.setShapeType( 75);
        super.startElement(ns, attrs, context);
    }

    @Override
    protected void endElement( BaseOoxmlHandler context)
    {
        SlideContext state = (SlideContext) context.getState();
        // The shape is built after all children have written to the drawing state and before the
        // base class finishes the element.
        state.addShape( drawingState.buildShape( state));
        super.endElement(context);
    }


}
