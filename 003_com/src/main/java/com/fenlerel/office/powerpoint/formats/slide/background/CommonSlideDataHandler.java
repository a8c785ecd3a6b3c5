/*
 * Handles the common slide data element, whose name is fixed as cSld. Before the base class
 * dispatches the children, open copies the optional name attribute onto the current slide. Then bg
 * goes to BackgroundHandler and spTree goes to a group shape parser.
 */
package com.fenlerel.office.powerpoint.formats.slide.background;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;
import com.fenlerel.office.powerpoint.formats.shapes2.GroupShapeParser;

import org.xml.sax.Attributes;

public class CommonSlideDataHandler extends SequentialElementHandler
{
	public CommonSlideDataHandler()
	{
		super("cSld");
        this.rules = new ElementRule[] {
				new PresentationChildElement("bg", new BackgroundHandler()),
				new PresentationChildElement("spTree", new GroupShapeParser("spTree"))};
	}

	@Override
	public void open(String namespaceURI, Attributes atts, BaseOoxmlHandler parseOwner)
			throws OOXMLException {

		// A missing attribute leaves the slide's current name unchanged, but an empty attribute
		// value is still set as the name.
		String name = atts.getValue("name");
		if (name != null)
		{	// name is not mandatory
			((SlideShowContext)parseOwner.getOwner()).getCurrentSlide().setName(name);
		}

		super.open(namespaceURI, atts, parseOwner);
	}
}
