/*
 * Parses a VML rect element into a Shape of type 6 and hands it to a ShapeConsumer when the
 * element ends. The VmlShapeParser base parses the element's attributes. A nested stroke element
 * is routed to a StrokeHandler that reports back through the ShapeCallback methods, and those
 * methods write into the inherited graphicsProperties. The shape is therefore given the properties
 * again in endElement, so that anything set by child elements is included.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class RectShapeHandler extends VmlShapeParser implements StrokeHandler.ShapeCallback {
    protected Shape shape;
    /**
     * Held weakly; the constructor asserts that the consumer is not null, and endElement is the
     * only place it is used.
     */
    protected WeakReference<ShapeConsumer> parentCallback;

    public RectShapeHandler(ShapeConsumer parentCallback, DocxWriterContext context) {
        super(-5, "rect", context);
        assert parentCallback != null;
        this.parentCallback = new WeakReference<>(parentCallback);
        // Creates the sub-schema for key -5 on first need, then replaces its "stroke" entry with a
        // StrokeHandler bound to this instance, so stroke children report to this handler's
        // callbacks.
        HashMap<String, HandlerEntry> subSchema = sSchema.get(Integer.valueOf(-5));
        if (subSchema == null) {
            subSchema = new HashMap<>();
            sSchema.put(Integer.valueOf(-5), subSchema);
        }
        subSchema.put("stroke", new HandlerEntry(new StrokeHandler(this, context)));
    }

    @Override
    public void onFillProperties(FillProperties fillProperties) {
        // Fill, path and stroke results go under the GraphicsProperties keys textPath, path3d and
        // textBox; startElement reads the stroke back from textBox.
        this.graphicsProperties.setProperty(GraphicsProperties.textPath, new ContainerProperty(fillProperties));
    }

    @Override
    public void onPathReady(PathProperties pathProperties) {
        this.graphicsProperties.setProperty(GraphicsProperties.path3d, new ContainerProperty(pathProperties));
    }

    @Override
    public void onStrokeReady(StrokeProperties strokeProperties) {
        this.graphicsProperties.setProperty(GraphicsProperties.textBox, new ContainerProperty(strokeProperties));
    }

    @Override
    public void startElement(String namespace, Attributes atts, BaseOoxmlHandler handler) throws OOXMLException {
        // The base parser runs first, and the lines below read this.graphicsProperties after it.
        super.startElement(namespace, atts, handler);
        this.shape = new Shape(6);
        ContainerProperty strokeContainer = (ContainerProperty) this.graphicsProperties.getProperty(GraphicsProperties.textBox);
        StrokeProperties ln;
        // An existing stroke entry is reused; otherwise a new StrokeProperties is made. Property
        // 2014 is set to 1 only when it is missing, so an explicit value is kept.
        if (strokeContainer == null) {
            ln = new StrokeProperties();
        } else {
            ln = (StrokeProperties) strokeContainer.getProperties();
        }
        if (ln.getProperty(2014) == null) {
            ln.setProperty(2014, IntProperty.valueOf(1));
        }
        // Always rewrapped and stored, so textBox holds a stroke container even for a rect with no
        // stroke data.
        this.graphicsProperties.setProperty(GraphicsProperties.textBox, new ContainerProperty(ln));
        this.shape.setProperties(this.graphicsProperties);
    }

    @Override
    protected void endElement(BaseOoxmlHandler handler) throws OOXMLException {
        super.endElement(handler);
        // Set again because stroke, fill or path callbacks from child elements may have replaced
        // entries since startElement.
        this.shape.setProperties(this.graphicsProperties);
        // Invisible shapes are parsed but not passed to the consumer.
        if (this.visible) {
            this.parentCallback.get().accept(this.shape);
        }
    }
}
