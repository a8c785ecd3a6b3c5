package com.fenlerel.office.powerpoint.formats.presentation.handlers;

import android.graphics.Point;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;
import com.fenlerel.office.util.UnitConverter;

import org.xml.sax.Attributes;

/**
 * Reads the slide size (cx, cy in EMU) from p:sldSz.
 */
public class SlideSizeHandler extends SimpleElementHandler
{
	public SlideSizeHandler()
	{
		super("sldSz");
	}
	
	/** Handles the opening tag */
	@Override
	public void open(String namespace, Attributes attr, BaseOoxmlHandler v) throws OOXMLException
	{
		super.open(namespace, attr, v);
		
		String cx = getAttribute(attr, "cx", v);
		String cy = getAttribute(attr, "cy", v);
		
		// Both dimensions are required. If either is missing, the page size is left as it was.
		if (cx != null && cy != null)
		{
			SlideShowContext presentation = (SlideShowContext)v.getContext();
			
			// Values must be integers within int range, or parseInt throws. 914400 EMU is one
			// inch, so a 10 by 7.5 inch slide is 9144000 by 6858000.
			int widthInEmu = Integer.parseInt(cx);
			int heightInEmu = Integer.parseInt(cy);
			
			widthInEmu = UnitConverter.fromEmu(widthInEmu);
			heightInEmu = UnitConverter.fromEmu(heightInEmu);
			
			// The slide show's page size is in points (72 a inch), the master units here 576 a inch.
			presentation.getSlideShow().g(new Point(widthInEmu * 72 / 576, heightInEmu * 72 / 576));
		}
    }
}
