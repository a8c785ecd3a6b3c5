/*
 * Builds a Group from a VML element. startElement creates the group. Child shapes reach it through
 * handleShape and nested groups through handleGroup, and each child is marked embedded. endElement
 * attaches the graphics properties gathered by VmlShapeHandler and passes the group to the parent
 * target. Child handlers for namespace id -5 are registered in the constructor.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.ElementEndContext;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.docx.DocxContext;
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

public class ShapeHandler extends VmlShapeHandler implements VmlShapeHandler.ShapeCallback, ShapeTarget
{
    protected Group group;
    /**
     * Held weakly, so the parent must still be reachable when endElement calls get().
     */
    protected WeakReference<ShapeTarget> parentRef;

    public ShapeHandler(ShapeTarget parent, DocxContext readerRef)
    {
        super(-5, "shape", readerRef);
        assert(parent != null);
        this.parentRef = new WeakReference(parent);
        // Adds to the base class child-handler map for namespace id -5, creating it if absent.
        // Entries already stored under the same names are replaced.
        HashMap hashMap = (HashMap) childHandlers.get(Integer.valueOf(-5));
        if (hashMap == null)
        {
            hashMap = new HashMap();
            childHandlers.put(Integer.valueOf(-5), hashMap);
        }
        hashMap.put("shape", new MappedElementHandler.HandlerEntry(this, new ShapeElementHandler(this, readerRef)));
        hashMap.put("rect", new MappedElementHandler.HandlerEntry(this, new RectShapeHandler(this, readerRef)));
        hashMap.put("roundrect", new MappedElementHandler.HandlerEntry(this, new RoundRectShapeHandler(this, readerRef)));
        hashMap.put("oval", new MappedElementHandler.HandlerEntry(this, new OvalHandler(this, readerRef)));
        hashMap.put("line", new MappedElementHandler.HandlerEntry(this, new LineHandler(this, readerRef)));
        // The shapetype handler is built with only the context and no callback target.
        hashMap.put("shapetype", new MappedElementHandler.HandlerEntry(this, new ShapeTypeHandler(readerRef)));
        try
        {
            // nested groups are created through createHandler
            Method meth = ShapeHandler.class.getDeclaredMethod("createHandler", new Class[]{int.class});
            hashMap.put("group", new MappedElementHandler.HandlerEntry(this, meth, this, 0));
        }
        catch (Exception e2)
        {
            // If the lookup fails, the stack trace is printed only in debug builds, and the map
            // then has no group entry.
            if (DebugFlags.DEBUG)
            {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public void startElement(String str, Attributes attributes, ParseContext ctx)
    {
        super.startElement(str, attributes, ctx);
        // A new Group for each element keeps children from different elements apart.
        this.group = new Group();
    }

    @Override
    protected void endElement(ParseContext ctx)
    {
        super.endElement(ctx);
        // The group's properties are set only after the base class has finished its own end
        // handling.
        this.group.setProperties(this.graphicsProperties);
        this.parentRef.get().handleGroup(this.group);
    }

    @Override
    public void handleShape(Shape shape)
    {
        shape.setEmbedded(true);
        this.group.addChild(shape);
    }

    @Override
    public void handleGroup(Group group)
    {
        group.setEmbedded(true);
        this.group.addChild(group);
    }

    /**
     * Only argument 0 produces a handler; any other value returns null. The new handler's parent
     * is this instance, so the nested group ends up in this.group through handleGroup.
     */
    public ElementEndContext createHandler(int i)
    {
        if (i == 0)
        {
            return new ShapeHandler(this, this.readerRef.get());
        }
        return null;
    }

    @Override
    public void onPathParsed(PathProperties textboxProps)
    {
        this.graphicsProperties.putProperty(GraphicsProperties.textboxProps, new ContainerProperty(textboxProps));
    }

    @Override
    public void onFillParsed(FillProperties fillProperties)
    {
        this.graphicsProperties.putProperty(GraphicsProperties.strokeProps, new ContainerProperty(fillProperties));
    }
}
