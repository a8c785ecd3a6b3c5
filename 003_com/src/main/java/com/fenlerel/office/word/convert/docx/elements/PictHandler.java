/*
 * Parses a pict element, or a subclass's tag, whose children are VML shapes and hands the
 * resulting drawings to an InlineContentListener. The child handlers registered in init call back
 * into accept or addGroup. Only one shape is buffered at a time; when the next one arrives, the
 * previous shape is wrapped in a VectorGraphic and sent on. A child with no handler is streamed
 * into the DocxWriterContext, and on its end an UnknownDataElement is recorded for it. At
 * endElement the recorded elements are attached as properties to the shape still buffered.
 * startElement must run before any child or the end, because it creates the list those steps use.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.vml.ShapeHandler;
import com.fenlerel.office.word.convert.docx.vml.ShapeElementHandler;
import com.fenlerel.office.word.convert.docx.vml.VmlShapeParser;
import com.fenlerel.office.word.convert.docx.vml.ShapeTypeHandler;
import com.fenlerel.office.word.convert.docx.vml.RectShapeHandler;
import com.fenlerel.office.word.convert.docx.vml.RoundRectShapeHandler;
import com.fenlerel.office.word.convert.docx.vml.OvalShapeHandler;
import com.fenlerel.office.word.convert.docx.vml.LineShapeHandler;
import com.fenlerel.office.word.convert.docx.vml.ShapeContainer;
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

public class PictHandler
    extends MappedElementHandler
    implements VmlShapeParser.ShapeConsumer, ShapeContainer
{
    /**
     * Holds at most one shape not yet sent to the drawing target. Only the shape still held when
     * the element ends receives the captured data properties.
     */
    protected Shape currentShape;
    /**
     * Both references are weak and are dereferenced without a null check, so the owner must keep
     * the target and the context alive while parsing.
     */
    protected WeakReference<InlineContentListener> drawingTarget;
    protected WeakReference<DocxWriterContext> ctx;
    /**
     * A new list is created in each startElement, so captured data never carries over from one
     * element to the next.
     */
    protected ArrayList<UnknownDataElement> dataElements;
    /**
     * Set when an unhandled child starts being forwarded to the context, and cleared when that
     * child's end reaches onChildEnd.
     */
    protected boolean capturing;

    public PictHandler(InlineContentListener drawingTarget, DocxWriterContext ctx)
    {
        super("pict");
        init(drawingTarget, ctx);
    }

    protected PictHandler(
        String tag, InlineContentListener drawingTarget, DocxWriterContext ctx)
    {
        super(tag);
        init(drawingTarget, ctx);
    }

    @Override
    public void onChildEnd(BaseOoxmlHandler parser, ParseState endingHandler)
        throws OOXMLException
    {
        super.onChildEnd(parser, endingHandler);
        // A handled child ends with capturing false, so its end records nothing.
        if (capturing)
        {
            parser.clearContentListener();
            capturing = false;
            
            try {
                DocxWriterContext writerContext = ctx.get();
                // The data element is built from totalLength and from stop minus totalLength. For
                // example, a total length of 100 and a current position of 140 give 100 and 40.
                int stop = writerContext.getCurrentPosition();
                int totalLength = (int)writerContext.getTotalLength();
                
                // keep the captured child content as raw data
                UnknownDataElement dataElement =
                        new UnknownDataElement(
                                DocxPropertyIds.unknownPropId6,
                                totalLength, stop - totalLength);
                
                dataElements.add(dataElement);
                
            }
            catch (IOException exp)
            {
                throw new OOXMLException(exp);
            }
        }
    }

    protected void init(InlineContentListener drawingTarget, DocxWriterContext ctx)
    {
        assert ctx != null;
        this.ctx = new WeakReference<DocxWriterContext>(ctx);
        
        assert drawingTarget != null;
        
        // Each shape handler receives this object as its callback, so the shapes it builds arrive
        // through accept or addGroup. ShapeTypeHandler receives only the context, so it never
        // delivers a shape here.
        HashMap<String, ElementHandler> hm = new HashMap<String, ElementHandler>();
        hm.put("shape", new ShapeElementHandler(this, ctx));
        hm.put("shapetype", new ShapeTypeHandler(ctx));
        hm.put("group", new ShapeHandler(this, ctx));
        hm.put("rect", new RectShapeHandler(this, ctx));
        hm.put("roundrect", new RoundRectShapeHandler(this, ctx));
        hm.put("oval", new OvalShapeHandler(this, ctx));
        hm.put("line", new LineShapeHandler(this, ctx));
        
        namespaceHandlers.put(-5, hm);
        this.drawingTarget = new WeakReference<InlineContentListener>(drawingTarget);
    }

    @Override
    public void addGroup(Group group)
    {
        // addGroup and accept buffer in the same way: a group is treated as one shape and flushed
        // without properties when something new arrives.
        if (currentShape != null)
        {
            // push previous shape to the drawing target
            flushShape(null);
        }
        
        // kept until the element ends or another shape arrives
        currentShape = group;
    }

    @Override
    public void accept(Shape shape)
    {
        // shift buffered shape, if needed
        if (currentShape != null)
        {
            flushShape(null);
        }
        
        currentShape = shape;
    }

    protected void flushShape(GraphicsProperties props)
    {
        assert currentShape != null;
        VectorGraphic vectorGraphic = new VectorGraphic(currentShape, 1);
        if (props != null)
        {
            vectorGraphic.setProperties(props);
        }
        // Clearing currentShape is what lets addGroup, accept and endElement each test for null
        // and so never send the same shape twice.
        drawingTarget.get().addDrawing(vectorGraphic);
        
        currentShape = null;
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler parser)
        throws OOXMLException
    {
        super.startElement(uri, attrs, parser);
        // endElement reads this list, so it must exist before the element's end is handled.
        dataElements = new ArrayList();
    }

    @Override
    protected void endElement(BaseOoxmlHandler parser)
        throws OOXMLException
    {
        super.endElement(parser);

        GraphicsProperties props = null;
        // An empty list leaves props null, and flushShape then leaves the graphic's properties
        // unset. Shapes flushed earlier got no captured data, and when no shape is buffered at the
        // end the list is dropped.
        if (dataElements.size() > 0)
        {
        props = new GraphicsProperties();

        UnknownDataArrayProperty arrayProp = new UnknownDataArrayProperty(dataElements);
        props.setProperty(2, arrayProp);
        }

        if (currentShape != null)
        {
            flushShape(props);
        }
    }

    @Override
    public void onChildElement(BaseOoxmlHandler parser, String tag, Attributes attrs)
        throws OOXMLException
    {
        try
        {
            DocxWriterContext writerContext = ctx.get();
            // Forwarding starts before super.onChildElement, so the child's own start tag is
            // written to the context along with its content. Only a child that no handler takes
            // is captured: it is skipped, and its end tag reaches the context.
            if (findChildHandler(parser, tag) == null)
            {
                parser.setContentListener(writerContext);
                capturing = true;
            
                writerContext.onElementStart(tag, attrs);
            }
        }
        catch (IOException ioe) {
            throw new OOXMLException(ioe);
        }
        // The base handling runs in both cases, after any capture has been set up, so the handler
        // it finds or skips sees the child afterwards.
        super.onChildElement(parser,tag,attrs);
    }

}
