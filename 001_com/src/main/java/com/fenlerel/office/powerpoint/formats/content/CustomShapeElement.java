package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ElementEndContext;
import com.fenlerel.office.OOXML.ParseContext;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class CustomShapeElement extends ShapeElement {

    public CustomShapeElement() {
        super("custom-shape");
    }

    @Override
    protected void putChildHandlers(HashMap<String, ElementEndContext> endHandlers) {
        super.putChildHandlers(endHandlers);
        endHandlers.put("enhanced-geometry", new EnhancedGeometryHandler(shapeBuilder));
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext context) {
        super.startElement(uri, attributes, context);
    }
}
