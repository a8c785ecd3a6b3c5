package com.fenlerel.office.powerpoint.formats.shapes2;

import com.fenlerel.office.OOXML.shape.ShapeState;
import com.fenlerel.office.OOXML.shape.handlers.ShapePropertiesHandler;

/**
 * This parser is used to handle the p:grpSpPr element tree
 *
 */
public class ShapePropertiesParser extends ShapePropertiesHandler
{


	
	/**
	 * Adds nothing to ShapePropertiesHandler; the group's shape state receives the properties.
	 */
	public ShapePropertiesParser(ShapeState context)
	{
		super(context);
	}

}
