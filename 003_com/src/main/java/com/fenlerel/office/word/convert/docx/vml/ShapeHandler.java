/*
 * Parses a VML shape element into a Group. The constructor registers child handlers for shape,
 * rect, roundrect, oval, line, shapetype and group under namespace id -5 in sSchema, and each of
 * them reports back to this instance. Shapes and nested groups that arrive through accept and
 * addGroup are marked embedded and appended to the group created in startElement. At endElement
 * the group takes the accumulated graphics properties and is passed to the container given at
 * construction. startElement must run before any child callback, because group is null until then.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class ShapeHandler extends VmlShapeParser 
        implements VmlShapeParser.ShapeConsumer, ShapeContainer
{
    /**
     * Weak reference to the shape container listener. Avoid circular references.
     */
    protected WeakReference<ShapeContainer> listener;

    /**
     * 
     * @param shapeContainer The shape container. It must not be null.
     * @param ctx The writer context.
     */
    public ShapeHandler(ShapeContainer shapeContainer, DocxWriterContext ctx)
    {
        super(-5, "shape", ctx);
        assert shapeContainer != null;
        listener = new WeakReference<ShapeContainer>(shapeContainer);
        
        // The per-namespace map is created only when sSchema has none for -5. HashMap.put replaces
        // any entry already stored under the same local name, so after this constructor those
        // names map to handlers bound to this instance.
        HashMap<String, MappedElementHandler.HandlerEntry> msDrawrmsubHandlers = 
                sSchema.get(-5);
        if (msDrawrmsubHandlers == null)
        {
            msDrawrmsubHandlers = new HashMap<String, MappedElementHandler.HandlerEntry>();
            sSchema.put(-5, msDrawrmsubHandlers);
        }
        ShapeElementHandler shapeHandler = new ShapeElementHandler(this, ctx);
        msDrawrmsubHandlers.put(
                "shape", new MappedElementHandler.HandlerEntry(shapeHandler));
        RectShapeHandler rectHandler = new RectShapeHandler(this, ctx);
        msDrawrmsubHandlers.put(
                "rect", new MappedElementHandler.HandlerEntry(rectHandler));
        RoundRectShapeHandler roundRectHandler = new RoundRectShapeHandler(this, ctx);
        msDrawrmsubHandlers.put(
                "roundrect", new MappedElementHandler.HandlerEntry(roundRectHandler));
        OvalShapeHandler ovalHandler = new OvalShapeHandler(this, ctx);
        msDrawrmsubHandlers.put(
                "oval", new MappedElementHandler.HandlerEntry(ovalHandler));
        LineShapeHandler lineHandler = new LineShapeHandler(this, ctx);
        msDrawrmsubHandlers.put(
                "line", new MappedElementHandler.HandlerEntry(lineHandler));
        ShapeTypeHandler shapeTypeHandler = new ShapeTypeHandler(ctx);
        msDrawrmsubHandlers.put(
                "shapetype", new MappedElementHandler.HandlerEntry(shapeTypeHandler));
        
        // group is not mapped to a fixed handler instance. Instead the entry holds the
        // createHandler method, this instance as receiver and the argument 0, which is the only
        // index createHandler builds a handler for.
        try
        {
            Method createMethod = ShapeHandler.class.getDeclaredMethod(
                    "createHandler", new Class<?>[]{Integer.TYPE});
            msDrawrmsubHandlers.put(
                    "group", new MappedElementHandler.HandlerEntry(createMethod, this, 0));
        }
        catch (Exception e)
        {
            // If the reflective lookup throws, the exception is only printed when DebugFlags.DEBUG
            // is set. No group entry is added in that case.
            if (DebugFlags.DEBUG)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * ShapeContainer interface method implementation.
     * @see com.fenlerel.office.word.convert.docx.vml.ShapeContainer#addGroup(com.fenlerel.office.word.documentModel.graphics.Group)
     */
    @Override
    public void addGroup(Group grp)
    {
        // Groups and shapes added here are flagged as embedded, unlike the outer group handed to
        // the container at endElement.
        grp.setEmbedded(true);
        group.addElement(grp);
    }
    
    /**
     * ShapeConsumer interface method implementation.
     * @see com.fenlerel.office.word.convert.docx.vml.VmlShapeParser.ShapeConsumer#accept(com.fenlerel.office.word.documentModel.graphics.Shape)
     */
    @Override
    public void accept(Shape shape)
    {
        shape.setEmbedded(true);
        group.addElement(shape);
    }

    /**
     * Stores the fill properties in the graphics properties.
     */
    @Override
    public void onFillProperties(FillProperties fillProperties)
    {
        graphicsProperties.setProperty(
                GraphicsProperties.textPath, new ContainerProperty(fillProperties));
    }

    @Override
    public void onPathReady(PathProperties pathProperties)
    {
        graphicsProperties.setProperty(
                GraphicsProperties.path3d, new ContainerProperty(pathProperties));
    }

    /**
     * The group shape element.
     */
    protected Group group;

    /**
     * Element handler method override.
     */
    @Override
    public void startElement(
        String elName, 
        Attributes attributes,
        BaseOoxmlHandler parser) throws OOXMLException
    {
        // super runs first, then a fresh Group is created for this element. Any group left from an
        // earlier element handled by the same instance is replaced.
        super.startElement(elName, attributes, parser);
        group = new Group();
    }
    
    /**
     * Element handler method override.
     */
    @Override
    protected void endElement(BaseOoxmlHandler parser) throws OOXMLException
    {
        super.endElement(parser);
        // Properties are attached only at the end, so values written into graphicsProperties by
        // onFillProperties and onPathReady while the element was open are included.
        group.setProperties(graphicsProperties);
        listener.get().addGroup(group);
    }

    /**
     * Any index other than 0 returns null.
     */
    public ParseState createHandler(int index)
    {
        ParseState newHandler = null;
        if (index == 0 /* group */)
        {
            // The nested handler takes this instance as its container, so its finished group comes
            // back through addGroup and is appended to this group. This is how groups can nest to
            // any depth.
            newHandler = new ShapeHandler(this, ctx.get());
        }
        return newHandler;
    }


}
