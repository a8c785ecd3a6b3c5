/*
 * A StyleHandler for default-style elements that, after the normal style handling, marks the state
 * manager's current style as the default.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtWriterBase;

import org.xml.sax.Attributes;

public class DefaultStyleHandler extends StyleHandler
{
	public DefaultStyleHandler(String localName)
	{
		super(localName);
	}
	
	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		// Must stay after super.startElement, which adds the style that getCurrentStyle returns.
		super.startElement(uri, atts, context);
		
		((OdtWriterBase) context.getConsumer()).getStateManager().getCurrentStyle().setDefault(true);
	}
}
