package com.fenlerel.office.word.documentModel.graphics;

/**
 * Defines a non-renderable shape of type 8, whose properties other shapes inherit through
 * _template.
 */
public class ShapeTemplate extends Shape
{
	private static final long serialVersionUID = 1386955930732876265L;


	public ShapeTemplate()
	{
		super(8);
	}


	@Override
	public boolean isRenderable()
	{
		return false;
	}
}
