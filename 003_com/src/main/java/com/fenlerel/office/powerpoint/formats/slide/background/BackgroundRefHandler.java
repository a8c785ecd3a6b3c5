/*
 * Applies a slide background given as a theme style reference. The base StyleReferenceHandler
 * parses the reference and calls back through its Listener interface, which this class implements
 * for itself. resolveColor looks a color name up in the slide's theme. applyColor wraps the
 * resulting ARGB color in a FillStyle of fill type 0 and converts it onto the current slide's
 * data.
 */
package com.fenlerel.office.powerpoint.formats.slide.background;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.drawingml.handlers.StyleReferenceHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;

import org.apache.poi.hslf.b.c;
import org.xml.sax.Attributes;

public class BackgroundRefHandler extends StyleReferenceHandler implements StyleReferenceHandler.Listener
{
	PresentationContext slide;

	public BackgroundRefHandler()
	{
		super(null);
	}

	@Override
	public void applyColor(String ns, ArgbColor color)
	{
		c slideData = slide.getCurrentSlide().aKe();
		FillStyle fill = new FillStyle();
        fill.fillType = 0;
        fill.foreColor = color;
        
		ShapeConverter.applyFillStyle(slideData, fill, slide);
		slide.getCurrentSlide().eQ(false);
	}
	
	@Override
	public void open(String ns, Attributes atts, BaseOoxmlHandler parseOwner)
			throws OOXMLException
	{
		slide = (PresentationContext)parseOwner.getOwner();
		// Registers itself as the listener before the base open runs, so callbacks raised while
		// this element is parsed reach this instance.
		listener = this;
		super.open(ns, atts, parseOwner);
	}
	
	@Override
	public ArgbColor resolveColor(String type)
	{
		return slide.getStyleTable().findColor(type);
	}
	
	@Override
	protected void close(BaseOoxmlHandler parseOwner) throws OOXMLException
	{
		super.close(parseOwner);
		// Nulled after super.close, so a callback that arrives after close without a new open
		// throws NullPointerException.
		slide = null;
	}

	@Override
	public BoxHost getBoxHost() {
			return getSlideStyles();
	}
		
	public ThemeBase getSlideStyles()
	{
		return slide.getStyleTable();
	}
	
}
