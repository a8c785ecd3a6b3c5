/*
 * Applies an explicit background fill to the slide being parsed. Each of the five fill child
 * elements has its own DrawingML fill handler, which gets this object as its FillListener and
 * calls applyFill with the parsed FillStyle. applyFill converts that style through ShapeConverter
 * onto the data taken from the current slide. The PresentationContext is captured in open and
 * released in close, so callbacks work only between the two. That same context supplies the theme
 * that the fill handlers reach through getBoxHost.
 */
package com.fenlerel.office.powerpoint.formats.slide.background;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.BlipFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.FillListener;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.GradientFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.NoFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.PatternFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.SolidFillHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;

import org.apache.poi.hslf.b.c;
import org.xml.sax.Attributes;

public class BackgroundPropertiesHandler extends SequentialElementHandler implements FillListener
{
	/**
	 * Set by open and nulled by close. applyFill, getBoxHost and getSlideStyles throw
	 * NullPointerException if they are called outside that span.
	 */
	PresentationContext slide;

	public BackgroundPropertiesHandler()
	{
		super(null);

        this.rules = new ElementRule[] {
				new ElementRule(-1000, "noFill", new NoFillHandler(this)),
				new ElementRule(-1000, "solidFill", new SolidFillHandler(this)),
				new ElementRule(-1000, "gradFill", new GradientFillHandler(this)),
				new ElementRule(-1000, "blipFill", new BlipFillHandler(this)),
				new ElementRule(-1000, "pattFill", new PatternFillHandler(this))
				};
	}

	@Override
	public void applyFill(FillStyle fill)
	{
		c		slideData = slide.getCurrentSlide().aKe();

		ShapeConverter.applyFillStyle(slideData, fill, slide);
		slide.getCurrentSlide().eQ(false);
	}
	
	@Override
	public void open(String ns, Attributes atts, BaseOoxmlHandler parseOwner)
			throws OOXMLException
	{
		slide = (PresentationContext)parseOwner.getOwner();
		super.open(ns, atts, parseOwner);
	}
	
	@Override
	protected void close(BaseOoxmlHandler parseOwner) throws OOXMLException
	{
		super.close(parseOwner);
		// Cleared only after super.close returns, so the base class close still runs with the
		// context set.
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
