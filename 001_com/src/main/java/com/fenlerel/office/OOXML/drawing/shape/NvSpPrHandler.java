/*
 * Parses a shape's non-visual property block into one ShapeBuilder: nvPr and cNvPr children go to
 * their own handlers, while cNvSpPr is read in place.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.util.ValueParser;
import com.fenlerel.office.powerpoint.formats.loader.ShapeBuilder;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class NvSpPrHandler extends MappedElementHandler
{
    private ShapeBuilder shapeContext;
    
    public NvSpPrHandler(final ShapeBuilder shapeContext) {
        super(null);
        this.shapeContext = shapeContext;
        final HashMap<String, MappedElementHandler> parsers = new HashMap<String, MappedElementHandler>();
        // Both child handlers receive the same builder, so everything they read lands on the one
        // shape.
        parsers.put("nvPr", new NvPrHandler(this.shapeContext));
        parsers.put("cNvPr", new ShapeInfoParser(this.shapeContext));
        this.childParsers.put(-1, parsers);
    }
    
    @Override
    public void startElement(final BaseOoxmlHandler parseContext, final String qName, final Attributes attrs) {
        if (this.getLocalName(qName, parseContext).equals("cNvSpPr")) {
            final String txtBox = this.getAttribute(attrs, "txBox", parseContext);
            if (txtBox != null) {
                this.shapeContext.setTextBox(ValueParser.parseBoolean(txtBox));
            }
            // skipElement is used instead of super.startElement, so no child of cNvSpPr is
            // dispatched; an absent txBox leaves the text box setting untouched.
            parseContext.skipElement();
        }
        else {
            super.startElement(parseContext, qName, attrs);
        }
    }
}
