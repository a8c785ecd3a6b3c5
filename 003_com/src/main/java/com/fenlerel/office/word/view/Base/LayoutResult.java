package com.fenlerel.office.word.view.Base;

import java.io.Serializable;

/**
 * A range of text positions: start and length (end is start + length).
 */
public class LayoutResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected int start;
	protected int length;

	public LayoutResult()
	{
	}

	public LayoutResult(int start, int length)
	{
		this.start = start;
		this.length = length;
	}

	public void set(int start, int length)
	{
		this.start = start;
		this.length = length;
	}

	public void copyFrom(LayoutResult other)
	{
		this.start = other.start;
		this.length = other.length;
	}

	public int getStart()
	{
		return this.start;
	}

	public int getStartPosition()
	{
		return this.start;
	}

	public int getLength()
	{
		return this.length;
	}

	public int getEnd()
	{
		return this.start + this.length;
	}

	public int getEndPosition()
	{
		return getEnd();
	}

	/**
	 * True when pos lies in [start, end).
	 */
	public boolean contains(int pos)
	{
		return pos >= this.start && pos < getEnd();
	}

	/**
	 * Grows this range to also cover [pos, pos + len).
	 */
	public void unionRange(int pos, int len)
	{
		int end = Math.max(getEnd(), pos + len);
		this.start = Math.min(this.start, pos);
		this.length = end - this.start;
	}

	public void unionWith(LayoutResult other)
	{
		unionRange(other.start, other.length);
	}

	public void shift(int delta)
	{
		this.start += delta;
	}

	@Override
	public String toString()
	{
		return "[" + this.start + ", " + getEnd() + ")";
	}
}
