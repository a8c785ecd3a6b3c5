/*
 * Mutable integer rectangle held as four edges, with width and height derived from them; it can be
 * set from edges, from origin plus size or from another rectangle, and clipped in place to another
 * one.
 */
package com.fenlerel.office.word.view.Base;

public class BoxRect
{
	public BoxRect()
	{
		top = 0;
		bottom = 0;
		left = 0;
		right = 0;
	}

	public BoxRect(int left, int top, int right, int bottom)
	{
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
	}

	public BoxRect (BoxRect rc)
	{
		top = rc.top;
		bottom = rc.bottom;
		left = rc.left;
		right = rc.right;
	}

	public int width()
	{
		return right - left;
	}

	public int height()
	{
		return bottom - top;
	}

	/**
	 * Takes an origin and a size, not edges: set(5, 10, 20, 30) gives (5, 10 - 25, 40).
	 */
	public void set(int x, int y, int width, int height)
	{
		top = y;
		bottom = y+ height;
		left = x;
		right = x+ width;
	}

	public void copyFrom(BoxRect rc)
	{
		top = rc.top;
		bottom = rc.bottom;
		left = rc.left;
		right = rc.right;
	}

	public boolean isValid()
	{
		return (left < right) && (top < bottom);
	}

	/**
	Assigns to this Rect the intersection of this and the other Rect.
	@param aRect is the other object intersecting with this one
	*/
	public void intersectWith(BoxRect aRect)
	{
		if (aRect != null)
		{
			if (left < aRect.left)
				left = aRect.left;
			if (top < aRect.top)
				top = aRect.top;
			if (right > aRect.right)
				right = aRect.right;
			if (bottom > aRect.bottom)
				bottom = aRect.bottom;
			
			// isValid uses strict checks, so a zero-width overlap is also rejected: clipping (0,0
			// - 10,10) by (10,0 - 20,10) zeroes every edge.
			if (!isValid())
				top = bottom = left = right = 0;
		}
	}
	
	@Override
	public String toString() {
		return new String("(" + left + ", " + top + " - " + right + ", " + bottom + ")");
	}

	public int top;
	public int bottom;
	public int left;
	public int right;
}
