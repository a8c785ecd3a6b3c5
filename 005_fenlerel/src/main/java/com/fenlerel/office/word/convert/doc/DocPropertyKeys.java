/*
 * Holds two consecutive integer keys for unknown-data properties: one at the default data location
 * and one in the slot after it.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;

public class DocPropertyKeys
{
	public static final int unknownDataPropertyBase = SimpleUnknownDataProperty.defaultDataLocation + 0;
	public static final int unknownDataPropertyNext = SimpleUnknownDataProperty.defaultDataLocation + 1;
}
