/*
 * Mutable rectangle of four public int edges; the empty constructor leaves them all zero.
 */
package com.fenlerel.office.excel.tableView;

public class IntRect
{
	public int left, top, right, bottom;
	
	public IntRect ()
	{
	}
	
	public IntRect (int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
