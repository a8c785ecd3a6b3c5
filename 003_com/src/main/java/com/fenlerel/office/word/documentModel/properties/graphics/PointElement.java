/*
 * Pairs an x and a y value of any type as one array element. clone reuses the same two references,
 * and toString prints them as "x,y".
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;

public class PointElement<T> implements IArrayPropertyElement
{

	protected T _x;
	protected T _y;

    private static final long serialVersionUID = -814343257116402566L;

	public PointElement(T x, T y)
	{
		_x = x;
		_y = y;
	}

	public T getX()
	{
		return _x;
	}
	
	public T getY()
	{
		return _y;
	}

	public Object clone()
	{
		return new PointElement<T>(_x, _y);
	}

	public String toString()
	{
		return _x + "," + _y; 
	}

}
