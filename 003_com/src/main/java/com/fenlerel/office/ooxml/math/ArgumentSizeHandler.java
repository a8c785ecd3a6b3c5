/*
 * Reads the val attribute of an argSz element as it starts and reports it to the listener as an
 * integer.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.util.NumberParser;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class ArgumentSizeHandler 
extends ElementHandler 
{
	protected WeakReference<ArgumentPropertiesHandler.ArgumentListener> argListenerRef;
	
	public ArgumentSizeHandler (ArgumentPropertiesHandler.ArgumentListener argListener)
	{
		super ("argSz");
		
		argListenerRef = new WeakReference<ArgumentPropertiesHandler.ArgumentListener> (argListener);
	}

	@Override
	public void startElement (String name, Attributes attrs, BaseOoxmlHandler parentHandler)
			throws OOXMLException 
	{
		super.startElement (name, attrs, parentHandler);
		// val is looked up in namespace id -9. When the attribute is absent the listener is not
		// called, so it keeps whatever size it already had.
		String valueString = getAttributeValue (attrs, "val", -9, parentHandler);
		
		// The default handed to parseIntOrDefault is 0, used when the text does not give a number.
		if (null != valueString)
			argListenerRef.get().setArgSize (NumberParser.parseIntOrDefault (valueString, 0));
	}
}
