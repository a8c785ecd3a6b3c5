/*
 * Routes the children of a slide background element: bgPr goes to a handler that applies an
 * explicit fill, and bgRef goes to one that applies a theme style reference.
 */
package com.fenlerel.office.powerpoint.formats.slide.background;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;

public class BackgroundHandler extends SequentialElementHandler
{
	public BackgroundHandler()
	{
		super(null);

        this.rules = new ElementRule[] {
				new PresentationChildElement("bgPr", new BackgroundPropertiesHandler()),
				new PresentationChildElement("bgRef", new BackgroundRefHandler())	};
	}
}
