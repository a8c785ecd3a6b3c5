/*
 * One column's width and the space before the next column, used as an element of an array
 * property. The shared emptyColumn has width -1 and spacing 0.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ColumnElement implements IArrayPropertyElement 
{
	private static final long serialVersionUID = 983317074379464423L;
	
	public final static ColumnElement emptyColumn = new ColumnElement(-1, 0);
	
	protected int _width;
	protected int _spaceBeforeFollowingColumn;
	
	public ColumnElement (int width, int spaceBeforeFollowingColumn)
	{
		_width = width;
		_spaceBeforeFollowingColumn = spaceBeforeFollowingColumn;
	}
	
	public int getSpaceBeforeFollowingColumn() {
		return _spaceBeforeFollowingColumn;
	}
	
	@Override
	public Object clone()
	{
		// Builds a new object from the two ints instead of going through Object.clone.
		return new ColumnElement(_width, _spaceBeforeFollowingColumn);
	}
	
	public int getWidth()
	{
		return _width;
	}
	
	@Override
	public String toString()
	{
		// For example, "(300, 20)".
		return "(" + _width + ", " + _spaceBeforeFollowingColumn + ")";
	}

}
