/*
 * Handles a frame by gathering its size, position, stacking, anchor and transform attributes into
 * a new OdtStyleContainer and sharing that container with its image and text-box child handlers.
 * startElement rebuilds the child handlers first, so each frame gets its own container. It then
 * runs the base start processing, applies styles, and copies each attribute that is present into
 * the container; an absent attribute leaves its property unset.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.OdtStyleContainer;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class FrameHandler extends ElementHandler
{
	/**
	 * Replaced for each frame by registerHandlers; the child handlers receive this same object, so
	 * they read the properties set in startElement.
	 */
	protected OdtStyleContainer styleContainer = null;

	public FrameHandler(String name)
	{
		super(name);
	}
	
	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		// This must come first: the setProperty calls below need a non-null container, and the
		// children need the new one.
		registerHandlers();
		super.startElement(uri, atts, context);
		
		applyStyles(atts, context);
		
		// Width, height, x and y are read under key -400 and stored as the attribute strings
		// returned.
		String value = getAttribute(atts, "width", -400, context);
		if (value != null)
		{
			styleContainer.setProperty(StyleProperty.WIDTH, value);
		}

		value = getAttribute(atts, "height", -400, context);
		if (value != null)
		{
			styleContainer.setProperty(StyleProperty.HEIGHT, value);
		}

		value = getAttribute(atts, "x", -400, context);
		if (value != null)
		{
			styleContainer.setProperty(StyleProperty.X, value);
		}
		
		value = getAttribute(atts, "y", -400, context);
		if (value != null)
		{
			styleContainer.setProperty(StyleProperty.Y, value);
		}
		
		// z-index and transform are read under key -300, and anchor-type under -600.
		value = getAttribute(atts, "z-index", -300, context);
		if (value != null)
		{
			styleContainer.setProperty(StyleProperty.Z_INDEX, value);
		}

		value = getAttribute(atts, "anchor-type", -600, context);
		if (value != null)
		{
			styleContainer.setProperty(StyleProperty.ANCHOR_TYPE, value);
		}

		value = getAttribute(atts, "transform", -300, context);
		if (value != null)
		{
			styleContainer.setProperty(StyleProperty.TRANSFORM, value);
		}

	}        
	
	protected void registerHandlers()
	{
		// A new container on each call keeps properties from an earlier frame from leaking into
		// this one.
		styleContainer = new OdtStyleContainer();
		
		HashMap elements = new HashMap();

		elements.put("image", new ImageHandler("image", styleContainer));
		elements.put("text-box", new TextboxHandler("text-box", styleContainer));

		childHandlers.put(-300, elements);
	}
}
