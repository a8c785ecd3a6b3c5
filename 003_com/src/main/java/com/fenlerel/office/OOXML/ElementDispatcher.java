package com.fenlerel.office.OOXML;

import org.xml.sax.Attributes;

/**
 * Decides what to do with a child element on behalf of the element handler that holds it.
 */
public interface ElementDispatcher
{
	void dispatch(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException;
}
