/*
 * Border value made of a style code, a size and an optional color. create maps style 0 to the
 * shared no-border instance and style 1 to the shared single border, dropping the size and color
 * passed for those two styles. Any other style gets a new instance. Equality compares style, size
 * and color, and two null colors count as equal.
 */
package com.fenlerel.office.word.documentModel.properties;

public class BorderProperty extends Property
{
	private static final long serialVersionUID = 464651082183755440L;
	
	// Static defined instances for a single default border and for no border
	public final static BorderProperty noBorder = new BorderProperty();
	public final static BorderProperty NONE = noBorder;
	public final static BorderProperty singleBorder = new BorderProperty(1);
	
	
	protected int _borderStyle = 0;	// like it is in the border types
	/**
	 * Size 4 applies to both shared instances, since the private constructors never set it.
	 */
	protected int _size = 4;
	protected ColorProperty _color; // May be null.
	
	private BorderProperty() {}
	
	private BorderProperty(int borderStyle)
	{
		// The 0 to 26 range is checked only when assertions are enabled.
		assert borderStyle >= 0 && borderStyle <= 26;
		_borderStyle = borderStyle;
	}
	
	protected BorderProperty(int borderStyle, int size, ColorProperty color)
	{
		assert borderStyle >= 0 && borderStyle <= 26;
		_borderStyle = borderStyle;
		_size = size;
		_color = color;
	}
	
	public static BorderProperty create(int borderStyle, int size, ColorProperty color) 
	{
		// For example, create(1, 8, someColor) returns singleBorder, whose size is 4 and whose
		// color is null.
		if (borderStyle == 0)
			return BorderProperty.noBorder;
		else if (borderStyle == 1)
			return BorderProperty.singleBorder;
		else 
			return new BorderProperty(borderStyle, size, color);		
	}
	
    @Override
	public boolean isEqualTo(Property prop)
    {
    	if (!(prop instanceof BorderProperty))
    		return false;
    	
    	// The color matches if both colors are null; if this color is set, the comparison is
    	// delegated to ColorProperty.isEqualTo, which fails for a null argument through its
    	// instanceof check.
    	return ((_borderStyle == ((BorderProperty)prop)._borderStyle) &&
    			(_size == ((BorderProperty)prop)._size) &&
    			((_color == null && ((BorderProperty)prop)._color == null) ||
    			 (_color != null && _color.isEqualTo(((BorderProperty)prop)._color))));
    }

    public int getBorderStyle() {
    	return _borderStyle;
    }
    
    public ColorProperty getColor() {
    	return _color;
    }
    
    public int getSize() {
    	return _size;
    }

    @Override
	public String toString()
    {
    	// Without a color the last field stays empty, as in "Border(3, 4, )".
    	if (_color == null)
    		return "Border(" + _borderStyle + ", " + _size + ", )";
    	else
    		return "Border(" + _borderStyle + ", " + _size + ", " + _color.toString() + ")";
    }

}
