package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.ElementParser;

/**
 * This parser adds no child handlers of its own.
 */
public class MasterPageHandler extends ElementParser
{
	public MasterPageHandler()
	{
		super("master-page");
	}
}
