/*
 * Handles a tblGrid element by skipping every child it contains, so no grid column data is read.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.xml.sax.Attributes;

public class TableGridParser extends MappedElementHandler {
    public TableGridParser() {
        super("tblGrid");
    }

    public void startChildElement(BaseOoxmlHandler context, String uri, Attributes atts) {
        // Every child is skipped whatever its name, leaving the grid contents unread.
        context.skipElement();
    }

    @Override
    protected void endElement(BaseOoxmlHandler context) {
        super.endElement(context);
    }

}
