/*
 * Color value, either a plain int color or the automatic color. The auto instance keeps _color at
 * 0, so equality checks both fields: black is (0, false) and auto is (0, true), and they differ.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ColorProperty extends Property
{

	private static final long serialVersionUID = 8491500895275955180L;

	public final static ColorProperty black = new ColorProperty(0x000000);
	public final static ColorProperty white = new ColorProperty(0xffffff);
	public final static ColorProperty autoColor = new ColorProperty(true);
	public final static ColorProperty AUTO = autoColor;

	private int _color;
	private boolean _autocolor;
	
	public ColorProperty(int color)
	{
		_color = color;
 	}

	private ColorProperty(boolean autocolor)
	{
		_autocolor = autocolor;
	}

	@Override
	public boolean isEqualTo(Property prop)
	{
		if (!(prop instanceof ColorProperty))
			return false;

		return ((_color == ((ColorProperty)prop)._color)
				&& (_autocolor == ((ColorProperty)prop)._autocolor));
	}	

	public int getColor() {
		return _color;
	}

	public boolean isAutoColor() {
		return _autocolor;
	}

	public boolean isAutocolor() {
		return _autocolor;
	}

	public int getRgbValue() {
		assert !_autocolor;
		// Masks off the top byte: 0x12AABBCC gives 0xAABBCC. The assertion is checked only when
		// assertions are enabled.
		return _color & 0x00FFFFFF;
	}

	@Override
	public String toString()
	{
		// toHexString drops leading zeros, so black prints as "#0".
		return _autocolor
			? "(auto)"
			: "#" + Integer.toHexString(_color);
	}

}
