/*
 * Turns a pict element into vector graphics for a run listener and keeps the raw bytes of every
 * child element. VML child elements go to shape handlers, which call back with finished shapes or
 * groups. Each child's span in the document stream is recorded as an offset and length. When the
 * element ends, the saved spans are attached to the last pending shape and that shape is sent to
 * the listener; earlier shapes are sent without them.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementEndContext;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ElementParser;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.docx.DataTypes;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.vml.LineHandler;
import com.fenlerel.office.word.convert.docx.vml.OvalHandler;
import com.fenlerel.office.word.convert.docx.vml.RectShapeHandler;
import com.fenlerel.office.word.convert.docx.vml.RoundRectShapeHandler;
import com.fenlerel.office.word.convert.docx.vml.ShapeHandler;
import com.fenlerel.office.word.convert.docx.vml.ShapeHandler2;
import com.fenlerel.office.word.convert.docx.vml.ShapeTarget;
import com.fenlerel.office.word.convert.docx.vml.ShapeTypeHandler;
import com.fenlerel.office.word.convert.docx.vml.VmlShapeHandler;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Produces Graphics and handles data nodes underneath. The raw
 * content of each child element is recorded and kept as unknown
 * data attached to the produced graphic.
 */
public class PictHandler
    extends ElementParser
    implements VmlShapeHandler.ShapeCallback,
               ShapeTarget
{
    /**
     * Held weakly, like the context below, and dereferenced with get() each time it is used.
     */
    protected WeakReference<RunListener> graphicsSink;
    protected WeakReference<DocxContext> dataStream;
    /**
     * The shape waiting to be emitted; at most one is pending at a time, and the slot is cleared
     * once it is emitted.
     */
    protected Shape shape;
    /**
     * Spans of the child elements captured for the current pict element.
     */
    protected ArrayList<UnknownDataElement> dataElements;
    /**
     * Set between the start and the stop of a child recording, so endChildElement only closes a
     * recording that beginChildElement opened.
     */
    protected boolean capturing;

    public PictHandler(RunListener runListener,
                       DocxContext context)
    {
        super("pict");
        setup(runListener, context);
    }

    /**
     * Lets subclasses reuse the same behaviour for an element with a different name.
     */
    protected PictHandler(String elementName,
                          RunListener runListener,
                          DocxContext context)
    {
        super(elementName);
        setup(runListener, context);
    }

    /**
     * Registers the VML handlers for shape, shapetype, group, rect, roundrect, oval and line under
     * namespace key -5; every one except shapetype receives this object as its callback.
     */
    protected void setup(RunListener runListener,
                         DocxContext context)
    {
        assert context != null;

        dataStream = new WeakReference<DocxContext>(context);

        assert runListener != null;
        {
            HashMap<String,ElementHandler> childHandlers;
            childHandlers = new HashMap<String,ElementHandler>();

            // VML handlers
            childHandlers.put("shape",     new ShapeHandler2(this, context));
            childHandlers.put("shapetype", new ShapeTypeHandler(context));
            childHandlers.put("group",     new ShapeHandler(this, context));

            childHandlers.put("rect",      new RectShapeHandler(this, context)); 
            childHandlers.put("roundrect", new RoundRectShapeHandler(this, context)); 
            childHandlers.put("oval",      new OvalHandler(this, context)); 
            childHandlers.put("line",      new LineHandler(this, context)); 

            namespaceHandlers.put(-5, childHandlers);
        }

        // Setup listeners
        graphicsSink = new WeakReference<RunListener>(runListener);
    }

    @Override
    public void startElement(String uri, Attributes atts, ParseContext context) 
    {
        super.startElement(uri, atts, context);
        // A new list for each pict element keeps one element's spans from carrying over into the
        // next.
        dataElements = new ArrayList<UnknownDataElement>();
    }

    @Override
    protected void endElement(ParseContext pc)
    {
        super.endElement(pc);
        GraphicsProperties unknownsWrapper = null;
        // The unknown data is wrapped under property key 2 only when at least one child was
        // captured; otherwise the graphic gets no properties.
        if (dataElements.size() > 0) {
            unknownsWrapper = new GraphicsProperties();
            unknownsWrapper.setProperty(2, new UnknownDataArrayProperty(dataElements));
        }
        // The properties go to the pending shape; if no shape is pending, they are not passed on.
        if (shape != null) {
            emitGraphic(unknownsWrapper);
        }
    }

    /**
     * Wraps the pending shape in a VectorGraphic, attaches the properties if any are given, and
     * sends it to the run listener. It then clears the pending slot so the same shape cannot be
     * sent twice.
     */
    protected void emitGraphic(GraphicsProperties gprops) 
    {
        assert shape != null;
        
        VectorGraphic vg = new VectorGraphic(shape, 1);
        if (gprops != null) {
            vg.setProperties(gprops);
        }
        graphicsSink.get().addGraphic(vg);
        shape = null;
    }

    @Override
    protected void beginChildElement(ParseContext pc,
                                     String elementName,
                                     Attributes atts)
    {
        try {
            // Recording starts and the child's start tag is written before the base class
            // dispatches the child, so the captured span begins at that tag.
            pc.startRecording(dataStream.get());
            capturing = true;
            dataStream.get().recordStartElement(elementName, atts);
        }
        catch (IOException exc) {
            throw new OOXMLException(exc);
        }
        super.beginChildElement(pc, elementName, atts);
    }

    @Override
    public void endChildElement(ParseContext context,
                                ElementEndContext elementEndContext)
    {
        super.endChildElement(context, elementEndContext);
        // Length is the stream position after the child minus the recording start; for example, a
        // start of 100 and a position of 160 give an element at offset 100 with length 60.
        if (capturing) {
            context.stopRecording();
            capturing = false;
            try {
                int pos = dataStream.get().getCurrentPosition();
                int start = (int)dataStream.get().getRecordStartPosition();
                UnknownDataElement de = new UnknownDataElement(DataTypes.DOCUMENT_DATA, start, pos - start);
                dataElements.add(de);
            }
            catch (IOException exc) {
                throw new OOXMLException(exc);
            }
        }
    }

    @Override
    public void handleShape(Shape s) 
    {
        // A second shape in the same pict flushes the first one without the unknown data, so only
        // the last shape receives it in endElement.
        if (shape != null) {
            emitGraphic((GraphicsProperties)null);
        }
        shape = s;
    }

    @Override
    public void setShape(Group g)
    {
        // Groups follow the same rule as single shapes and share the one pending slot.
        if (shape != null) {
            emitGraphic((GraphicsProperties)null);
        }
        shape = g;
    }
}
