/*
 * Parses a VML shapetype element into a ShapeTemplate that later shape elements look up by key.
 * The id attribute is kept as that key at the start tag. Child stroke results are stored in the
 * inherited graphicsProperties through the callbacks. At the end tag the template takes those
 * properties and is registered with the DocxWriterContext under the key, and nothing is passed to
 * a consumer.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ShapeTypeHandler extends VmlShapeParser implements StrokeHandler.ShapeCallback {
    protected ShapeTemplate shapeTemplate;
    protected String templateKey;

    public ShapeTypeHandler(DocxWriterContext context) {
        super(-5, "shapetype", context);
        // Creates the sub-schema for key -5 on first need and replaces its "stroke" entry with a
        // StrokeHandler bound to this instance.
        HashMap<String, HandlerEntry> subSchema = sSchema.get(Integer.valueOf(-5));
        if (subSchema == null) {
            subSchema = new HashMap<>();
            sSchema.put(Integer.valueOf(-5), subSchema);
        }
        subSchema.put("stroke", new HandlerEntry(new StrokeHandler(this, context)));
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
    public void startElement(String namespace, Attributes atts, BaseOoxmlHandler handler) throws OOXMLException {
        super.startElement(namespace, atts, handler);
        this.shapeTemplate = new ShapeTemplate();
        // Null when the element has no id attribute; the value is passed to addShapeTemplate
        // unchanged.
        this.templateKey = getAttributeValue(atts, "id", handler);
    }

    @Override
    protected void endElement(BaseOoxmlHandler handler) throws OOXMLException {
        super.endElement(handler);
        this.shapeTemplate.setProperties(this.graphicsProperties);
        // Registration happens only at the end tag, so the template already holds every property
        // collected from its children.
        this.ctx.get().addShapeTemplate(this.shapeTemplate, this.templateKey);
    }
}
