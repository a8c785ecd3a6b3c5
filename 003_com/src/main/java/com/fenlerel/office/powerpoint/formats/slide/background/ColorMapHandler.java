package com.fenlerel.office.powerpoint.formats.slide.background;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.drawing.shape.AttributesParser;
import com.fenlerel.office.OOXML.drawing.shape.ClrMapOverrideHandler;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;

/**
 * Sends clrMap to a color mapping handler, and clrMapOvr to a ClrMapOverrideHandler created under
 * that same name.
 */
public class ColorMapHandler extends SequentialElementHandler
{
	public ColorMapHandler(String localName)
	{
		super(localName);
        this.rules = new ElementRule[] {
				new PresentationChildElement("clrMap", new AttributesParser("clrMap")),
                new PresentationChildElement("clrMapOvr", new ClrMapOverrideHandler("clrMapOvr"))	};
	}
}
