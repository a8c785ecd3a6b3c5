package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import org.xml.sax.Attributes;

/**
 * Passes the name and the data style name of a date-time-decl element to the slide show state.
 */
public class DateTimeDeclHandler extends ElementHandler {
    public DateTimeDeclHandler() {
        super("date-time-decl");
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler context) {
        super.startElement(uri, attrs, context);
        OdpSlideShowState t = (OdpSlideShowState) context.getState();
        // Both attributes are passed on unchecked, so whatever getAttribute returns for a missing
        // one reaches addDateTimeDecl.
        t.addDateTimeDecl( getAttribute(attrs, "name", -700, context ),
              getAttribute( attrs, "data-style-name", -200, context ));
    }
}
