/*
 * Turns each draw:fill-image into a FillImage held by the style sheet's FillStyle, where
 * StyleSheet.getFillImage later finds it by name.
 */
package com.fenlerel.office.odf.styles.handlers;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.odf.styles.FillImage;

import org.xml.sax.Attributes;

/**
 * A draw:fill-image: registers the image's draw:name and xlink:href with the document's fills.
 */
public class FillImageHandler extends MappedElementHandler {
    public FillImageHandler() {
        super("fill-image");
    }

    @Override
    public void beginElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException {
        super.beginElement(qname, attributes, parser);
        String name = getAttributeValue(attributes, "name", -300, parser);
        String href = getAttributeValue(attributes, "href", -1200, parser);
        // An image without a name is skipped, while a missing href still yields a FillImage.
        if (name != null) {
            // This handler is not a PropertyElementHandler, so it reaches the style sheet through
            // the static helper.
            PropertyElementHandler.getStyleSheet(parser).getFillStyle().addFillImage(new FillImage(name, href));
        }
    }
}
