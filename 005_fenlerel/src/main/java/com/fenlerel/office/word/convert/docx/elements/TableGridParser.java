package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.GroupElementHandler;
import com.fenlerel.office.OOXML.ParseContext;

import org.xml.sax.Attributes;

public class TableGridParser extends GroupElementHandler {
    public TableGridParser() {
        super("tblGrid");
    }

    /**
     * All grid children are skipped, so no column widths are read here.
     */
    public void startChildElement(ParseContext context, String uri, Attributes atts) {
        context.skipElement();
    }

    @Override
    protected void endElement(ParseContext context) {
        super.endElement(context);
    }

}
