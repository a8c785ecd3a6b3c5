/*
 * Registers a stroke-dash pattern with the style sheet. The inherited beginElement calls
 * createProperties for a new set and fills it from the element's attributes, and this handler then
 * passes that set to the fill style.
 */
package com.fenlerel.office.odf.styles.handlers;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleSheet;

import org.xml.sax.Attributes;

/**
 * A draw:stroke-dash (a dashed line pattern): its attributes are registered with the document's
 * fills under its draw:name.
 */
public class StrokeDashHandler extends PropertyElementHandler {
    private PropertySet strokeDash;

    public StrokeDashHandler() {
        super("stroke-dash");
    }

    @Override
    protected PropertySet createProperties(StyleSheet styleSheet) {
        // Each element gets a new set, so a dash that was registered earlier is not changed by the
        // next element.
        strokeDash = new PropertySet();
        return strokeDash;
    }

    @Override
    public void beginElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException {
        super.beginElement(qname, attributes, parser);
        // This has to run after super.beginElement, because that call runs createProperties and
        // fills strokeDash. Before it, the field holds the previous element's set or null.
        getStyleSheet(parser).getFillStyle().addStrokeDash(strokeDash);
    }
}
