package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;

/**
 * One integer of an array property (e.g. the connection angles of a VML path).
 */
public class IntElement implements IArrayPropertyElement
{
	protected int _value;

	private static final long serialVersionUID = 1L;

	public IntElement(int value)
	{
		_value = value;
	}

	public int getValue()
	{
		return _value;
	}

	public Object clone()
	{
		return new IntElement(_value);
	}

	public String toString()
	{
		return Integer.toString(_value);
	}
}
