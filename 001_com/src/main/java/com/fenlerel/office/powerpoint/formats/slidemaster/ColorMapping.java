/*
 * Handles an element that holds a color map, sending a clrMap child to an AttributesParser and a
 * clrMapOvr child to a ClrMapOverrideHandler; the caller passes in the element's own name.
 */
package com.fenlerel.office.powerpoint.formats.slidemaster;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.drawing.shape.AttributesParser;
import com.fenlerel.office.OOXML.drawing.shape.ClrMapOverrideHandler;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

public class ColorMapping extends ElementHandler
{
	public ColorMapping( String l )
	{
		super( l );		
		childHandlers = new LocalLocationFactory[] {
				new NamedElementHandler("clrMap",
                        new AttributesParser("clrMap")),
				new NamedElementHandler("clrMapOvr",
                        new ClrMapOverrideHandler("clrMapOvr")),
		};
	}
}
