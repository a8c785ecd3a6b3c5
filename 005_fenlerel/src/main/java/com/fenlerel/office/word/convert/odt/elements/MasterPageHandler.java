/*
 * A mapped element handler for master-page that adds no child handlers or behaviour of its own.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;

public class MasterPageHandler extends MappedElementHandler
{
	public MasterPageHandler()
	{
		super("master-page");
	}
}
