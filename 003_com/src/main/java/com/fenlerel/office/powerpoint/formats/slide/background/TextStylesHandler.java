/*
 * Collects master text styles. One TextStyleListHandler, with this class as its listener, serves
 * the titleStyle, bodyStyle, otherStyle and notesStyle children. For each level it gets a
 * LevelStyle from createParagraphProperties, fills it and hands it to applyParagraphProperties.
 * That method stores the style on the current slide only when the slide is an aj.
 */
package com.fenlerel.office.powerpoint.formats.slide.background;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.text.TextStyleListHandler;
import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;

import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.aj;
import org.xml.sax.Attributes;

public class TextStylesHandler extends SequentialElementHandler implements TextStyleListHandler.Listener
{
	PresentationContext slide;

	public TextStylesHandler()
	{
		super(null);
        // The same handler instance is registered under all four names, so
        // applyParagraphProperties can tell the categories apart only by the name it is passed.
        TextStyleListHandler styleHandler = new TextStyleListHandler(this);
		
        this.rules = new ElementRule[] {
				new PresentationChildElement("titleStyle", styleHandler),
				new PresentationChildElement("bodyStyle", styleHandler),
				new PresentationChildElement("otherStyle", styleHandler),
				new PresentationChildElement("notesStyle", styleHandler)
				};
	}

	@Override
	public boolean isMaster()
	{
		return true;//this is for master slide only
	}

	@Override
	public LevelStyle createParagraphProperties(String categ, int pos)
	{
		// Each call returns a fresh LevelStyle, so no values carry over between
		// categories or levels.
		return new LevelStyle();
	}

	@Override
	public void applyParagraphProperties(String name, int position, LevelStyle para)
	{
		af slideData = slide.getCurrentSlide();
		
		// Any other slide type is skipped, and the parsed level is dropped without error.
		if (slideData instanceof aj)
		{
			aj master = (aj)slideData;
			int type = 0;
			
			// bodyStyle maps to 1, notesStyle to 2 and otherStyle to 4. Any other name, titleStyle
			// included, stays 0. For example, otherStyle at position 3 ends in master.a(4, 3,
			// para, true, slide).
			if (name.equals("txStyles"))
				type = 0;
			else if (name.equals("bodyStyle"))
				type = 1;
			else if (name.equals("otherStyle"))
				type = 4;
			else if (name.equals("notesStyle"))
				type = 2;

			master.a(type, position, para, true, slide);
		}
	}
	
	@Override
	public void open(String ns, Attributes atts, BaseOoxmlHandler parseOwner)
			throws OOXMLException 
	{
		slide = (PresentationContext)parseOwner.getOwner();
		super.open(ns, atts, parseOwner);
	}

	@Override
	public BoxHost getBoxHost()
	{
		return getSlideStyles();
	}
	
	public ThemeBase getSlideStyles()
	{
		return slide.getStyleTable();
	}
}
