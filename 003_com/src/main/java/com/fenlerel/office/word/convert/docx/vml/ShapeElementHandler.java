/*
 * Parses a VML shape element into a Shape that starts as type 0 and is linked to the template
 * named by its type attribute. Stroke and textpath child elements are routed to handlers that
 * report back through the callback methods, which write into the inherited graphicsProperties. A
 * textpath result also switches the shape to type 9. In endElement the collected properties are
 * attached and visible shapes go to the ShapeConsumer.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.TextPathProperties;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class ShapeElementHandler extends VmlShapeParser implements StrokeHandler.ShapeCallback, TextPathHandler.TextPathCallback {
    protected Shape shape;
    protected String templateId;
    protected WeakReference<ShapeConsumer> parentCallback;

    public ShapeElementHandler(ShapeConsumer parentCallback, DocxWriterContext context) {
        super(-5, "shape", context);
        assert parentCallback != null;
        this.parentCallback = new WeakReference<>(parentCallback);
        // Creates the sub-schema for key -5 on first need and replaces its "stroke" and "textpath"
        // entries with handlers bound to this instance.
        HashMap<String, HandlerEntry> subSchema = sSchema.get(Integer.valueOf(-5));
        if (subSchema == null) {
            subSchema = new HashMap<>();
            sSchema.put(Integer.valueOf(-5), subSchema);
        }
        subSchema.put("stroke", new HandlerEntry(new StrokeHandler(this, context)));
        subSchema.put("textpath", new HandlerEntry(new TextPathHandler(context, this)));
    }

    @Override
    public void onFillProperties(FillProperties fillProperties) {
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
    public void onTextPathReady(TextPathProperties textPath) {
        this.graphicsProperties.setProperty(GraphicsProperties.extText, new ContainerProperty(textPath));
        // Changes the type of the shape created in startElement, so it depends on startElement
        // having run for the enclosing shape element first.
        this.shape.setType(9);
    }

    @Override
    public void startElement(String namespace, Attributes atts, BaseOoxmlHandler handler) throws OOXMLException {
        super.startElement(namespace, atts, handler);
        this.shape = new Shape(0);
        this.templateId = getAttributeValue(atts, "type", handler);
        if (this.templateId != null) {
            // A leading "#" is dropped, so "#abc" looks up "abc", which is the raw id form that
            // ShapeTypeHandler passes to addShapeTemplate.
            if (this.templateId.startsWith("#")) {
                this.templateId = this.templateId.substring(1);
            }
            ShapeTemplate template = this.ctx.get().findShapeTemplate(this.templateId);
            assert template != null;
            this.shape.setTemplate(template);
        }
    }

    @Override
    protected void endElement(BaseOoxmlHandler handler) throws OOXMLException {
        super.endElement(handler);
        // Attached at the end so that child callback results are included; invisible shapes are
        // not passed on.
        this.shape.setProperties(this.graphicsProperties);
        if (this.visible) {
            this.parentCallback.get().accept(this.shape);
        }
    }
}
