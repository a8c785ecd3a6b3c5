/*
 * Base handler for elements that carry at most one "val" attribute. startElement passes that
 * value, or null when there are no attributes, to handleValue for subclasses to override, and
 * onStart skips any child elements.
 */
package com.fenlerel.office.word.convert.docx.handlers;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;

import org.xml.sax.Attributes;

public class FontRunList extends ElementHandler
{
	public FontRunList(String tagName)
	{
		super(tagName);
	}
	
	@Override
	public void startElement(String tagName, Attributes attributes, BaseOoxmlHandler context)
	{
		super.startElement(tagName, attributes, context);
	    if (attributes.getLength() == 0) {
	      handleValue(null);
	    } else {
	      // Only the first attribute is read; if its local name is not "val", the element is
	      // rejected with OOXMLException.
	      if (localName(attributes.getQName(0), context).compareTo("val") != 0) {
	        throw new OOXMLException();
	      }
	      handleValue(attributes.getValue(0));
	    }
	}
	
	public void onStart(BaseOoxmlHandler context, String tagName, Attributes attributes)
	{
		context.skipElement();
	}
	
	// Receives the element's "val" attribute, or null when the element has no attributes
	protected void handleValue(String value) {}
	
}
