/*
 * Handles an element whose name is given at construction and whose only recognised child is
 * ctrlPr. That child goes to its own ControlPropertiesHandler, so the span properties reach the
 * supplied ControlListener.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import org.xml.sax.Attributes;

public class ControlPropertiesWrapperHandler 
extends ElementHandler 
{

	protected ControlPropertiesHandler ctrlPrHandler;
	
	public ControlPropertiesWrapperHandler (String name, 
											ControlPropertiesHandler.ControlListener ctrlListener,
											DocxWriterContext textContext)
	{
		super (name);
		// The wrapper keeps no reference to the listener; ControlPropertiesHandler holds it
		// weakly, so the caller must keep it reachable.
		ctrlPrHandler = new ControlPropertiesHandler (ctrlListener, textContext);
	}
	
	@Override
	public void startChildElement (BaseOoxmlHandler parentHandler, String name, Attributes attrs)
			throws OOXMLException 
	{
		// Matched in namespace id -9; any other child fails an assertion when enabled and is
		// otherwise skipped.
		String resolvedName = localName (name, parentHandler.findNamespaceById (-9));
		if (resolvedName.compareTo ("ctrlPr") == 0)
			delegate (ctrlPrHandler, parentHandler, name, attrs);
		else
			assert (false);
	}
}
