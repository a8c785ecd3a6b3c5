package com.fenlerel.office.word.documentModel.properties;

/**
 * The kinds of ranges that carry element properties in a text document.
 */
public enum ElementPropertiesType
{
	spanProperties,
	paragraphProperties,
	sectionProperties,
	tableProperties,
	tableRowProperties,
	cellProperties
}
