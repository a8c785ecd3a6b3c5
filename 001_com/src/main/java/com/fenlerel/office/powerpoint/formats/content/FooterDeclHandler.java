/*
 * Keeps the name from the element's start in a field until flushText supplies the text.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.TextElementHandler;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import org.xml.sax.Attributes;

/**
 * Handles the footer-decl element and passes its name and text to the slide show state.
 */
public class FooterDeclHandler extends TextElementHandler {
    private String footerName;


    public FooterDeclHandler() {
        super("footer-decl");
    }

    @Override
    public void startElement(String name, Attributes attrs, BaseOoxmlHandler context) {
        super.startElement(name, attrs, context);
        // Stored here because flushText later receives only the text.
        footerName = getAttribute(attrs, "name", -700, context);
    }


    protected void flushText(String source, BaseOoxmlHandler context) {
        // When the text is null, no declaration is added.
        if (source != null) {
            OdpSlideShowState t = (OdpSlideShowState) context.getState();
            t.addFooterDecl(footerName, source);
        }
    }
}
