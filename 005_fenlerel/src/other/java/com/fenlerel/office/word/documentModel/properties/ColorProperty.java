/*
 * Color property holding either an RGB integer or the autocolor flag; the shared AUTO instance has
 * the flag set and color 0.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ColorProperty
	extends Property
{
	public static final ColorProperty BLACK = new ColorProperty(0x000000);
	
	public static final ColorProperty WHITE = new ColorProperty(0xFFFFFF);
	
	/** The autocolor color property. */
	public static final ColorProperty AUTO = new ColorProperty(true);
	
	/** Constructs a color property with the given autocolor flag. */
	private ColorProperty(boolean autocolor)
	{
		this._autocolor = autocolor;
	}
	
	private static final long serialVersionUID = 8491500895275955180L;
	
	private int _color;
	
	private boolean _autocolor;
	
	public ColorProperty(int color)
	{
		this._color = color;
	}
	
	public int getColor()
	{
		return _color;
	}
	
	/** Get color. Should be called only if autocolor is false. */
	public int getRgb()
	{
		assert !_autocolor;
		// Only the low 24 bits are kept, so 0xFF123456 gives 0x123456.
		return _color & 0xFFFFFF;
	}
	
	public boolean isAutocolor()
	{
		return _autocolor;
	}
	
	@Override
	public boolean isEqualTo(Property property)
	{
		if (!(property instanceof ColorProperty)) 
			return false;
		// Both fields count, so AUTO (color 0, flag set) does not equal BLACK (color 0, flag
		// clear).
		return _color == ((ColorProperty) property)._color && _autocolor == ((ColorProperty) property)._autocolor;
	}
    
	@Override
	public String toString()
	{
		// The hex output has no zero padding, so BLACK prints as "#0".
		return _autocolor ? "(auto)" : ("#" + Integer.toHexString(_color));
	}
}
