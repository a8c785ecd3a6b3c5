package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.ElementParser;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import org.xml.sax.Attributes;

public class TabHandler extends ElementParser
{
    public TabHandler()
    {
        super("tab");
    }

    @Override
    public void parseStart(String name, Attributes attrs, ParseContext context)
    {
        super.parseStart(name, attrs, context);
        OdtDocumentWriter writer = (OdtDocumentWriter)context.getWriter();
        writer.writeText("\t");
    }

}
