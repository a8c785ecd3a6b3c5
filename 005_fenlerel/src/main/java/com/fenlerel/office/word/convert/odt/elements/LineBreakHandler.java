/*
 * For a line-break element, runs the base start processing and then writes a single marker
 * character to the writer as raw text.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import org.xml.sax.Attributes;

public class LineBreakHandler extends MappedElementHandler
{
	public LineBreakHandler()
	{
		super("line-break");
	}
	
    @Override
    public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
    {
        super.startElement(uri, atts, context);

        OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
        
        writer.writeRawText("\ue002");
    }
}
