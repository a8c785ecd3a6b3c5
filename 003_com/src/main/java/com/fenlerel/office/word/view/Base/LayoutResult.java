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

	@Override
	public String toString()
	{
		return "[" + this.start + ", " + getEnd() + ")";
	}
}
