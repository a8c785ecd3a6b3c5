package com.fenlerel.office.OOXML;

import com.fenlerel.office.OOXML.properties.BaseProperty;

/**
 * Receives the value that a value element held.
 */
public interface PropertyListener
{
	void onProperty(BaseProperty property) throws OOXMLException;
}
