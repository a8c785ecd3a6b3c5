/*
 * Turns a VML shape element into a Shape, links it to a template registered earlier by
 * ShapeTypeHandler, and reports it to a ShapeCallback when the element closes. Stroke and textpath
 * children report through the callbacks, which update the shared graphicsProperties; a text path
 * also changes the shape's type. The template is looked up when the shape starts, so its shapetype
 * must have ended before this element begins.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.word.convert.docx.DocxContext;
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

import com.fenlerel.office.OOXML.ParseContext;

public class ShapeElementHandler extends VmlShapeHandler implements StrokeHandler.StrokeAware, TextPathHandler.TextPathAware {
    protected Shape shape;
    protected String templateRef;
    protected WeakReference<ShapeCallback> shapeListener;

    public ShapeElementHandler(ShapeCallback callback, DocxContext context) {
        super(-5, "shape", context);
        assert callback != null;
        this.shapeListener = new WeakReference<>(callback);

        HashMap<String, com.fenlerel.office.OOXML.CompositeElementHandler.ChildEntry> childMap = (HashMap) this.childHandlers.get(Integer.valueOf(-5));
        // The -5 child map is created when missing so both child entries have a place to go.
        if (childMap == null) {
            childMap = new HashMap();
            this.childHandlers.put(Integer.valueOf(-5), childMap);
        }
        childMap.put("stroke", new com.fenlerel.office.OOXML.CompositeElementHandler.ChildEntry(this, new StrokeHandler(this, context)));
        childMap.put("textpath", new com.fenlerel.office.OOXML.CompositeElementHandler.ChildEntry(this, new TextPathHandler(context, this)));
    }

    @Override
    public void startElement(String localName, Attributes atts, ParseContext context) {
        super.startElement(localName, atts, context);
        this.shape = new Shape(0);
        // The type attribute names a template id, with an optional leading '#' removed, so '#abc'
        // looks up 'abc'. Without the attribute the shape gets no template.
        this.templateRef = getAttribute(atts, "type", context);
        if (this.templateRef != null) {
            if (this.templateRef.startsWith("#")) {
                this.templateRef = this.templateRef.substring(1);
            }
            ShapeTemplate template = readerRef.get().findShapeTemplate(this.templateRef);
            // The referenced shapetype is expected to be registered already; the assertion checks
            // this only when assertions are enabled.
            assert template != null;
            this.shape.setTemplate(template);
        }
    }

    @Override
    protected void endElement(ParseContext context) {
        super.endElement(context);
        // Set after the callbacks have run so the shape carries their stroke, fill, path and text
        // path entries.
        this.shape.setProperties(this.graphicsProperties);
        if (this.visible) {
            shapeListener.get().handleShape(this.shape);
        }
    }

    @Override
    public void onStrokeParsed(StrokeProperties strokeProperties) {
        this.graphicsProperties.putProperty(GraphicsProperties.STROKE, new ContainerProperty(strokeProperties));
    }

    @Override
    public void onFillParsed(FillProperties fillProperties) {
        this.graphicsProperties.putProperty(GraphicsProperties.FILL, new ContainerProperty(fillProperties));
    }

    @Override
    public void onPathParsed(PathProperties pathProperties) {
        this.graphicsProperties.putProperty(GraphicsProperties.PATH, new ContainerProperty(pathProperties));
    }

    @Override
    public void onTextPathParsed(TextPathProperties textPath) {
        this.graphicsProperties.putProperty(GraphicsProperties.TEXT_PATH, new ContainerProperty(textPath));
        // Overrides the type given in startElement, since a textpath child reports only after that
        // call.
        this.shape.setType(9);
    }
}
