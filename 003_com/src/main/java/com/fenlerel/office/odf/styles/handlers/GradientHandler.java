/*
 * Gathers each draw:gradient's attributes into a new set of its own and registers that set with
 * the style sheet's FillStyle, which StyleSheet.getGradient searches.
 */
package com.fenlerel.office.odf.styles.handlers;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleSheet;

import org.xml.sax.Attributes;

/**
 * A draw:gradient: its attributes are registered with the document's fills under its draw:name.
 */
public class GradientHandler extends PropertyElementHandler {
    private PropertySet gradient;

    public GradientHandler() {
        super("gradient");
    }

    @Override
    protected PropertySet createProperties(StyleSheet styleSheet) {
        // A plain PropertySet, not one from styleSheet.createPropertySet, and not attached to the
        // current style.
        gradient = new PropertySet();
        return gradient;
    }

    @Override
    public void beginElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException {
        super.beginElement(qname, attributes, parser);
        // Registration follows super.beginElement because gradient is assigned only in
        // createProperties; before that it is null or the previous gradient's set.
        getStyleSheet(parser).getFillStyle().addGradient(gradient);
    }
}
