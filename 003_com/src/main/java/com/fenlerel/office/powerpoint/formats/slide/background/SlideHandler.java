/*
 * Handles a slide-level element whose name is given by the caller, sending its cSld, clrMap,
 * transition, timing and txStyles children to their own handlers. Before that, open reads the
 * showMasterSp attribute. When the attribute is present, open passes its parsed boolean to eR on
 * the current slide taken from the PresentationContext owner.
 */
package com.fenlerel.office.powerpoint.formats.slide.background;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.drawing.shape.AttributesParser;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;
import com.fenlerel.office.powerpoint.formats.animation.xml.TimingHandler;

import org.apache.poi.hslf.b.af;
import org.xml.sax.Attributes;

public class SlideHandler extends SequentialElementHandler
{
	public SlideHandler(String localName)
	{
		super(localName);
		this.rules = new ElementRule[] {
				new PresentationChildElement("cSld", new CommonSlideDataHandler()),
				new PresentationChildElement("clrMap", new AttributesParser("clrMap")),
				new PresentationChildElement("transition", new TransitionHandler()),
				new PresentationChildElement("timing", new TimingHandler()),
				new PresentationChildElement("txStyles", new TextStylesHandler())		};
	}

	@Override
	public void open(String namespaceURI, Attributes atts, BaseOoxmlHandler parseOwner)
			throws OOXMLException
	{
		
		// Read through the base class helper with the parse owner rather than straight from atts.
		// When the attribute is absent nothing is written, and the slide keeps what it already
		// holds.
		String showMasterShapes = super.getAttributeValue(atts, "showMasterSp", parseOwner);
		if (showMasterShapes != null)
		{
			boolean show = BooleanProperty2.parseBoolean(showMasterShapes);
			af slideShow = ((PresentationContext)parseOwner.getOwner()).getCurrentSlide();
			slideShow.eR(show);
		}
		
		super.open(namespaceURI, atts, parseOwner);
	}
}
