/*
 * A tab stop record of three ints (alignment, position and leader), with a clone that copies them
 * and a shared comparator that orders stops by position.
 */
package com.fenlerel.office.word.documentModel.properties;

import java.util.Comparator;

public class TabElement implements IArrayPropertyElement
{
	private static final long serialVersionUID = -1328270912557758360L;
	protected int _alignment;
	protected int _position;
	protected int _leader;
	
	@Override
	public String toString()
	{
		return "(" + _alignment + ", " + _position + ", " + _leader + ")";
	}

	public TabElement(int alignment, int position, int leader)
	{
		_alignment = alignment;
		_position = position;
		_leader = leader;
	}
	
	/**
	 * @return the alignment
	 */
	public int getAlignment()
	{
		return _alignment;
	}

	/**
	 * @return the position
	 */
	public int getPosition()
	{
		return _position;
	}

	/**
	 * @return the leader
	 */
	public int getLeader()
	{
		return _leader;
	}
	
	/**
	 * A raw Comparator that casts its arguments to TabElement, so any other argument throws
	 * ClassCastException; it orders by ascending position, e.g. 720 against 1440 gives -720 so 720
	 * sorts first, and the subtraction stays correct while the two positions differ by less than
	 * 2^31.
	 */
	public static final Comparator<TabElement> positionComparator = new Comparator() {
		@Override
		public int compare(Object arg0, Object arg1) {
			return compareByPosition((TabElement)arg0, (TabElement)arg1);
		}
		public int compareByPosition(TabElement arg0, TabElement arg1) {
			return arg0._position - arg1._position;
		}
	};
	
	@Override
	public Object clone()
	{
		// Builds a new instance from the three fields instead of calling super.clone, so cloning a
		// subclass through this method yields a plain TabElement.
		return new TabElement(_alignment, _position, _leader);
	}
}
