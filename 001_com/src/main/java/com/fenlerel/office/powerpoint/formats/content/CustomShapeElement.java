/*
 * Parses a "custom-shape" element exactly as ShapeElement does. It adds one "enhanced-geometry"
 * child handler built on the same shapeBuilder, so geometry read there lands on the shape being
 * built.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class CustomShapeElement extends ShapeElement {

    public CustomShapeElement() {
        super("custom-shape");
    }

    @Override
    protected void putChildHandlers(HashMap<String, ParseState> endHandlers) {
        super.putChildHandlers(endHandlers);
        // This is put after the base entries, so it replaces any "enhanced-geometry" handler the
        // base registered.
        endHandlers.put("enhanced-geometry", new EnhancedGeometryHandler(shapeBuilder));
    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(uri, attributes, context);
    }
}
