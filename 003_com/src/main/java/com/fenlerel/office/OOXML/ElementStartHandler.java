package com.fenlerel.office.OOXML;

import org.xml.sax.Attributes;

/**
 * Takes the child elements of an element handler in place of its tables, while it is the
 * handler's current start handler.
 */
public interface ElementStartHandler
{
	void onElementStart(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException;
}
