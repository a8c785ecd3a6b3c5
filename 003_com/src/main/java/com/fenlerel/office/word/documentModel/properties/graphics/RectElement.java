/*
 * Holds the four ReferenceValue edges of a rectangle as one array element, built either from the
 * values given or from plain integers.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;

public class RectElement implements IArrayPropertyElement
{

	protected ReferenceValue _left;
	protected ReferenceValue _top;
	protected ReferenceValue _right;
	protected ReferenceValue _bottom;

    private static final long serialVersionUID = -5866662919552322661L;

	/**
	 * Wraps each integer as a non-formula ReferenceValue, so RectElement(1, 2, 3, 4) prints as "1,
	 * 2, 3, 4".
	 */
	public RectElement(int left, int top, int right, int bottom)
	{
        _left = new ReferenceValue(left);
        _top = new ReferenceValue(top);
        _right= new ReferenceValue(right);
        _bottom = new ReferenceValue(bottom);
    }

    public RectElement(ReferenceValue left, ReferenceValue top, ReferenceValue right, ReferenceValue bottom)
	{
		_left = left;
		_top = top;
		_right = right;
		_bottom = bottom;
	}

	public ReferenceValue getLeft()
	{
		return _left;
	}

	public ReferenceValue getTop()
	{
		return _top;
	}

	public ReferenceValue getRight()
	{
		return _right;
	}

	public ReferenceValue getBottom()
	{
		return _bottom;
	}


	/**
	 * Shares the four ReferenceValue objects with the original instead of creating new ones.
	 */
	public Object clone()
	{
		return new RectElement(_left, _top, _right, _bottom);
	}

	public String toString()
	{
		return _left + ", " + _top + ", " + _right + ", " + _bottom; 
	}

}
