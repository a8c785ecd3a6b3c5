/*
 * Reads the val attribute of a tblStyle element on its start tag and passes the style id string to
 * a listener; a missing val aborts with OOXMLException before the listener is called.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import org.xml.sax.Attributes;

public class TableStyleHandler extends ElementHandler
{
    protected TableStyleListener listener;

    public interface TableStyleListener
    {
        void setStyle(String styleId);
    }

    public TableStyleHandler(TableStyleListener listener) {
        super("tblStyle");
        this.listener = listener;
    }

    @Override
    public void startElement(String elementName, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException {
        super.startElement(elementName, atts, parser);
        String vstyleid = getAttributeValue(atts, "val", parser);
        if (vstyleid == null) {
            throw new OOXMLException();
        }
        // The raw string is passed on; turning it into a number is left to the listener.
        this.listener.setStyle(vstyleid);
    }
}
