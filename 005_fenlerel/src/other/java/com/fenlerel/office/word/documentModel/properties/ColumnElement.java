/*
 * One entry of a column array: a width and the space before the following column. UNSET has width
 * -1 and space 0.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ColumnElement
	implements IArrayPropertyElement
{
	private static final long serialVersionUID = 983317074379464423L;
	
	public static final ColumnElement UNSET = new ColumnElement(-1, 0);
	
	protected int _width;
	protected int _spaceBeforeFollowingColumn;
	
	public ColumnElement(int width, int spaceBeforeFollowingColumn)
	{
		_width = width;
		_spaceBeforeFollowingColumn = spaceBeforeFollowingColumn;
	}
	
	public int getWidth()
	{
		return _width;
	}
	
	public int getSpaceBeforeFollowingColumn()
	{
		return _spaceBeforeFollowingColumn;
	}
	
	/**
	 * Builds a fresh element; equals is not overridden, so ArrayProperty.isEqualTo compares such
	 * elements by identity.
	 */
	@Override
	public Object clone()
	{
		return new ColumnElement(_width, _spaceBeforeFollowingColumn);
	}
	
	@Override
	public String toString()
	{
		return "(" + _width + ", " + _spaceBeforeFollowingColumn + ")";
	}
}
