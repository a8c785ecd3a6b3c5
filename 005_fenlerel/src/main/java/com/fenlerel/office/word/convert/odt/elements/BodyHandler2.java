/*
 * Handles a body element by handing its text child, keyed -100, to a BodyHandler; start processing
 * adds nothing beyond the base class.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class BodyHandler2 extends MappedElementHandler
{
	public BodyHandler2()
	{
		super("body");
		// The constructor fills childHandlers itself, because nothing else in this class calls
		// registerHandlers.
		registerHandlers();
	}
	
	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		super.startElement(uri, atts, context);
	}
	
	protected void registerHandlers()
	{
		HashMap elements = new HashMap();
      
		elements.put("text", new BodyHandler());

		childHandlers.put(-100, elements);
	}
}
