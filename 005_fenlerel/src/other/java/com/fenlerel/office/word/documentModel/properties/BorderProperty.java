/*
 * Border property holding a style, a size and an optional color. create returns the shared NONE
 * instance for style 0 and the shared SINGLE instance for style 1. Any other style gets a new
 * object.
 */
package com.fenlerel.office.word.documentModel.properties;

public class BorderProperty
	extends Property
{
	private static final long serialVersionUID = 464651082183755440L;

	public static final BorderProperty NONE = new BorderProperty();
	
	public static final BorderProperty SINGLE = new BorderProperty(1);
	
	public static BorderProperty create(int borderStyle, int size, ColorProperty color)
	{
		if(borderStyle == 0)
		{
			// Size and color are ignored here: create(0, 8, BLACK) still returns NONE, with style
			// 0, size 4 and no color.
			return NONE;
		}
		
		if(borderStyle == 1)
		{
			// Likewise, create(1, 8, BLACK) returns SINGLE, whose size stays at the default 4 and
			// whose color is null.
			return SINGLE;
		}
		
		return new BorderProperty(borderStyle, size, color);
	}
	
	protected int _borderStyle = 0;
	
	protected int _size = 4;
	
	protected ColorProperty _color;
	
	private BorderProperty()
	{
		
	}
	
	private BorderProperty(int borderStyle)
	{
		assert borderStyle >= 0 && borderStyle <= 0x1a;
		this._borderStyle = borderStyle;
	}
	
	protected BorderProperty(int borderStyle, int size, ColorProperty color)
	{
		assert borderStyle >= 0 && borderStyle <= 0x1a;
		this._borderStyle = borderStyle;
		this._size = size;
		this._color = color;
	}
	
	public int getBorderStyle()
	{
		return _borderStyle;
	}
	
	public int getSize()
	{
		return _size;
	}
	
	public ColorProperty getColor()
	{
		return _color;
	}
	
	@Override
	public boolean isEqualTo(Property property)
	{
		if (!(property instanceof BorderProperty)) 
			return false;
		
		return this._borderStyle == ((BorderProperty) property)._borderStyle
			&& this._size == ((BorderProperty) property)._size
			&& ((this._color == null && ((BorderProperty) property)._color == null)
				|| (this._color != null && this._color.isEqualTo(((BorderProperty) property)._color)));
	}
	
    @Override
    public String toString()
    {
    	if (this._color == null)
    		return "Border(" + this._borderStyle + ", " + this._size + ", )";
    	return "Border(" + this._borderStyle + ", " + this._size + ", " + this._color.toString() + ")";
    }
}
