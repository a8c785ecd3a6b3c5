/*
 * Handles a slide background element by sending its bgPr child to a BackgroundPr handler and its
 * bgRef child to a BackgroundRef handler.
 */
package com.fenlerel.office.powerpoint.formats.slidemaster;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

public class Background extends ElementHandler
{
	public Background()
	{
		super( null );
		childHandlers = new LocalLocationFactory[] {
			new NamedElementHandler("bgPr", new BackgroundPr()),	
			new NamedElementHandler("bgRef", new BackgroundRef()),	
		};
	}
}
