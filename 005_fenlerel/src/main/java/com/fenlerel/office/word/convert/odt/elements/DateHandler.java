/*
 * Collects the text of a date element and, at its end, parses it with OdtStyleConverter.parseDate;
 * a successful parse is stored on the writer as a DateProperty under key 1402.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.documentModel.properties.DateProperty;

import java.util.GregorianCalendar;

import org.xml.sax.Attributes;

public class DateHandler extends ElementHandler
{
	protected String _value = null;

	public DateHandler(String name)
	{
		super(name);
	}

	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		super.startElement(uri, atts, context);
		_value = null;
	}

	public void characters(BaseOoxmlHandler context, char[] ch, int start, int length)
	{
		// The first chunk is appended to an empty string in place of null, and later chunks are
		// appended to the text gathered so far.
		_value = (_value == null ? "" : _value) + String.valueOf(ch, start, length);
	}

	@Override
	public void endElement(BaseOoxmlHandler context)
	{
		super.endElement(context);
		if (_value != null)
		{
			OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
			GregorianCalendar cal = OdtStyleConverter.parseDate(_value);
			// If parseDate returns null, the text is dropped and no property is set.
			if (cal != null)
			{
				writer.setProperty(1402, new DateProperty(cal));
			}
		}
	}
}
