/*
 * Collects a VML shapetype element's properties into a ShapeTemplate and registers it with the
 * reader under the element's id when the element closes. Only a stroke child handler is registered
 * here, while the fill and path callbacks write into the same graphicsProperties.
 * ShapeElementHandler later finds the template by that id, so the template is available only once
 * this element has ended.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;

import java.util.HashMap;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.ParseContext;

public class ShapeTypeHandler extends VmlShapeHandler implements StrokeHandler.StrokeAware {
    protected ShapeTemplate template;
    protected String templateId;

    public ShapeTypeHandler(DocxContext context) {
        super(-5, "shapetype", context);

        // new Integer(-5) is equal to the Integer.valueOf(-5) keys used elsewhere, so HashMap
        // lookups find the same entry.
        HashMap<String, com.fenlerel.office.OOXML.CompositeElementHandler.ChildEntry> childMap = (HashMap) this.childHandlers.get(new Integer(-5));
        if (childMap == null) {
            childMap = new HashMap();
            this.childHandlers.put(new Integer(-5), childMap);
        }
        childMap.put("stroke", new com.fenlerel.office.OOXML.CompositeElementHandler.ChildEntry(this, new StrokeHandler(this, context)));
    }

    @Override
    public void startElement(String localName, Attributes atts, ParseContext context) {
        super.startElement(localName, atts, context);

        this.template = new ShapeTemplate();
        // Kept until endElement; it is null when the element has no id attribute and is passed to
        // addShapeTemplate as is.
        this.templateId = getAttribute(atts, "id", context);
    }

    @Override
    protected void endElement(ParseContext context) {
        super.endElement(context);
        // Properties are attached only after the callbacks have run, so the template includes
        // their updates.
        this.template.setProperties(this.graphicsProperties);
        readerRef.get().addShapeTemplate(this.template, this.templateId);
    }

    @Override
    public void onPathParsed(PathProperties pathProperties) {
        this.graphicsProperties.putProperty(GraphicsProperties.PATH, new ContainerProperty(pathProperties));
    }

    @Override
    public void onFillParsed(FillProperties fillProperties) {
        this.graphicsProperties.putProperty(GraphicsProperties.FILL, new ContainerProperty(fillProperties));
    }

    @Override
    public void onStrokeParsed(StrokeProperties strokeProperties) {
        this.graphicsProperties.putProperty(GraphicsProperties.STROKE, new ContainerProperty(strokeProperties));
    }
}
