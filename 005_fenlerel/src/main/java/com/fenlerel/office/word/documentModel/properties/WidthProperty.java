/*
 * Pairs a width type code with a value and compares widths by both. Types 0, 1 and 2 print as NIL,
 * PCT and TWIPS; any other type prints as AUTO.
 */
package com.fenlerel.office.word.documentModel.properties;

public class WidthProperty extends Property
{
    private static final long serialVersionUID = 1660986461778957333L;

    /**
     * Shared instances with value 0. AUTO and DEFAULT are the same object as AUTO_WIDTH.
     */
    public static final WidthProperty AUTO_WIDTH = new WidthProperty(3, 0);
    public static final WidthProperty NIL_WIDTH = new WidthProperty(0, 0);
    public static final WidthProperty TWIPS_WIDTH = new WidthProperty(2, 0);
    /** Automatic width (type 3). */
    public static final WidthProperty AUTO = AUTO_WIDTH;
    /** The width a table row or cell has when nothing sets it: automatic. */
    public static final WidthProperty DEFAULT = AUTO_WIDTH;

    private int _type;
    private int _value;

    public WidthProperty(int type, int value)
	{
        _type = type;
        _value = value;
    }

    public final int getType()
	{
        return _type;
    }

    public final int getValue()
	{
        return _value;
    }

    @Override
    public boolean isEqualTo(Property property)
	{
        // A non-WidthProperty, including null, is never equal. Otherwise the type and value must
        // both match, so TWIPS 0 and NIL 0 differ.
        if(!(property instanceof WidthProperty))
		{
            return false;
        }
        if(_type != ((WidthProperty)property)._type)
		{
            return false;
        }
        return _value == ((WidthProperty)property)._value;
    }

    @Override
    public String toString()
	{
        if(_type == 0)
		{
            return "Width: NIL value " + _value;
        }
        if(_type == 1)
		{
            return "Width: PCTvalue " + _value;
        }
        if(_type == 2)
		{
            return "Width: TWIPS value " + _value;
        }

        return "Width: AUTO value " + _value;
    }
}
