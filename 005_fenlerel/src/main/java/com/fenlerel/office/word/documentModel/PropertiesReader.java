/*
 * Reads element properties by offset within a length, and tells whether an offset has properties.
 */
package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public interface PropertiesReader
{
	int getLength();

	ElementProperties getPropertiesAt(int offset);

	boolean hasPropertiesAt(int offset);
}
