/*
 * ColorProperty that also records a theme colour name, tint and shade; it adds no equality check
 * of its own over these three.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ThemedColorProperty extends ColorProperty
{
	private static final long serialVersionUID = 2016454344491269971L;
	
	protected String _colorName;
	protected int _tint;
	protected int _shade;
	
	/**
	 * The argument order puts shade before tint, the reverse of the order in which the fields are
	 * declared and assigned.
	 */
	public ThemedColorProperty(int color, String colorName, int shade, int tint)
	{
		super(color);
		_colorName = colorName;
		_tint = tint;
		_shade = shade;
	}

	/**
	 * @return the colorName
	 */
	public String getColorName()
	{
		return _colorName;
	}

	/**
	 * @return the tint
	 */
	public int getTint()
	{
		return _tint;
	}

	/**
	 * @return the shade
	 */
	public int getShade()
	{
		return _shade;
	}

	/** Same as getColorName. */
	public String getThemeColorName()
	{
		return getColorName();
	}
}
