/*
 * Holds a pair of int width and height values, compared field by field.
 */
package com.fenlerel.office.word.documentModel.properties;

public class SizeProperty extends Property
{
	private static final long serialVersionUID = 5949657821808657852L;
	private int _width;
	private int _height;

	public SizeProperty(int width, int height)
	{
		_width = width;
		_height = height;
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	@Override
	public boolean isEqualTo(Property property)
	{
		// Any other Property type is unequal, and so is null, because instanceof is false for
		// null.
		if (!(property instanceof SizeProperty))
			return false;
		SizeProperty p = (SizeProperty)property;
		return _width == p._width && _height == p._height;
	}
	
	@Override
	public String toString()
	{
		// Formats width then height, e.g. a 300 by 200 size prints as "300, 200".
		return _width + ", " + _height;
	}
}
