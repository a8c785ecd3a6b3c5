/*
 * Parses argPr, whose only recognised child argSz is delegated to an ArgumentSizeHandler that
 * reports the size straight to the listener given at construction.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import org.xml.sax.Attributes;

public class ArgumentPropertiesHandler 
extends ElementHandler 
{
	protected ArgumentSizeHandler argSzHandler;
	
	public ArgumentPropertiesHandler (ArgumentListener argListener)
	{
		super ("argPr");
		
		// The listener is not stored here; it is only passed on to the size handler, which holds
		// it weakly.
		argSzHandler = new ArgumentSizeHandler (argListener);
	}

	@Override
	public void startChildElement (BaseOoxmlHandler parentHandler, String name, Attributes attrs)
			throws OOXMLException 
	{
		// Any child other than argSz fails an assertion when enabled and is otherwise ignored.
		String resolvedName = localName (name, parentHandler.findNamespaceById (-9));
		if (resolvedName.compareTo ("argSz") == 0)
			delegate (argSzHandler, parentHandler, name, attrs);
		else
			assert (false);
	}

	public interface ArgumentListener 
	{
		void setArgSize (int size);
	}
}
