package com.fenlerel.office.OOXML;

/**
 * Takes the end of an element that was read through its parent's handler (ins, hyperlink, sdt...)
 * instead of a state of its own.
 */
public interface ElementEndHandler
{
	void onElementEnd(BaseOoxmlHandler parser, String qname) throws OOXMLException;
}
