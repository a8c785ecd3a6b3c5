/*
 * Consumes a tblGrid element without reading it: each child is skipped, and ending the element
 * does nothing beyond the base class, so grid column data is not passed on.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SimpleElementHandler;

import org.xml.sax.Attributes;

public class TableGridHandler extends SimpleElementHandler
{
    public TableGridHandler()
    {
        super("tblGrid");
    }

    public void handleOther(BaseOoxmlHandler handler, String tagName, Attributes atts)
    {
        handler.redirectToSkip();
    }

    protected void endElement(BaseOoxmlHandler handler) throws OOXMLException
    {
        super.endElement(handler);
    }
}
