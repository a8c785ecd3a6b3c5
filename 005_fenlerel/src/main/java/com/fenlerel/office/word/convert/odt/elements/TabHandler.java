/*
 * Writes a single tab character to the document for each tab element.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import org.xml.sax.Attributes;

public class TabHandler extends MappedElementHandler
{
    public TabHandler()
    {
        super("tab");
    }

    @Override
    public void parseStart(String name, Attributes attrs, BaseOoxmlHandler context)
    {
        super.parseStart(name, attrs, context);
        OdtDocumentWriter writer = (OdtDocumentWriter)context.getWriter();
        writer.writeText("\t");
    }

}
