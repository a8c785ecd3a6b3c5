package com.fenlerel.office.powerpoint.formats.presentation.handlers;

import com.fenlerel.office.OOXML.ChildElementHandler;

/**
 * Handles p:sldIdLst, a list of p:sldId elements.
 */
public class SlideIdListHandler extends ChildElementHandler
{
	public SlideIdListHandler()
	{
		// Each p:sldId inside the list is handled by a SlideIdHandler.
		super("sldIdLst", new SlideIdHandler());
	}
}
