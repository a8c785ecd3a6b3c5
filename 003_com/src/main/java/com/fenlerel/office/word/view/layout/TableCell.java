/*
 * Composite layout node for a table cell. It keeps its content in the inherited block list and
 * adds margins, padding, borders, a background color, a row index and a merge group. Margin and
 * padding setters store float values rounded up to ints, and width() adds the horizontal ones to
 * the widest child unless an explicit width is set. Seeking and cursorAt hand out CellCursor
 * instances through the createCursor override.
 */
package com.fenlerel.office.word.view.layout;

import com.fenlerel.office.word.documentModel.properties.BorderProperty;

import java.util.ListIterator;

public class TableCell extends CompositeLayoutNode
{
	/**
	 * Adding 0.999 before the int cast rounds fractions up: 2.3 becomes 3, 2.0 stays 2, and 2.0005
	 * also gives 2; a value down to -0.999 gives 0, since the cast truncates toward zero.
	 */
	public void setLeftMargin(float dw)
	{
		leftMargin = (int) (dw + 0.999);
	}

	public void setRightMargin(float dw)
	{
		rightMargin = (int) (dw + 0.999);
	}

	public void setTopMargin(float dw)
	{
		topMargin = (int) (dw + 0.999);
	}

	public void setBottomMargin(float dw)
	{
		bottomMargin = (int) (dw + 0.999);
	}

	public int getTopPadding()
	{
		return topPadding;
	}

	public int getLeftPadding()
	{
		return leftPadding;
	}

	public int getBottomPadding()
	{
		return bottomPadding;
	}

	public int getRightPadding()
	{
		return rightPadding;
	}

	public int getRowIndex()
	{
		return rowIndex;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setLeftPadding(float dw)
	{
		this.leftPadding = (int) (dw + 0.999);
	}

	public void setBottomPadding(float dw)
	{
		this.bottomPadding = (int) (dw + 0.999);
	}

	public void setTopPadding(float dw)
	{
		this.topPadding = (int) (dw + 0.999);
	}

	@Override
	public int getKind()
	{
		return 3;
	}

	public BorderProperty getTopBorder()
	{
		return topBorder;
	}

	public BorderProperty getLeftBorder()
	{
		return leftBorder;
	}

	public BorderProperty getBottomBorder()
	{
		return bottomBorder;
	}

	public BorderProperty getRightBorder()
	{
		return rightBorder;
	}

	public void setRightPadding(float dw)
	{
		this.rightPadding = (int) (dw + 0.999);
	}

	public boolean hasCellSpan()
	{
		return cellSpan != null;
	}

	/**
	 * Returns the merge group's first index, or -1 when the cell has no merge group; getCellEnd
	 * does the same with the last index.
	 */
	public int getCellStart()
	{
		return cellSpan != null ? cellSpan.getFirstIndex() : -1;
	}

	public int getCellEnd()
	{
		return cellSpan != null ? cellSpan.getLastIndex() : -1;
	}

	public int getLeftMargin()
	{
		return leftMargin;
	}

	public int getRightMargin()
	{
		return rightMargin;
	}

	public int getTopMargin()
	{
		return topMargin;
	}

	public int getBottomMargin()
	{
		return bottomMargin;
	}

	/**
	 * Behaves exactly as BlockCursor; its getYOffset only delegates to the base method.
	 */
	public class CellCursor extends BlockCursor
	{
		protected CellCursor(ListIterator<Block> blocksIterator, Block currentBlocK,
				ListIterator<LayoutNode> nodesIterator, int offset, int offsetFromEnd)
		{
			super(blocksIterator, currentBlocK, nodesIterator, offset, offsetFromEnd);
		}

		public int getYOffset()
		{
			return super.getYOffset();
		}
	}
		protected CellCursor createCellCursor(ListIterator<Block> blocksIterator,
				Block currentBlocK, ListIterator<LayoutNode> nodesIterator,
				int offset, int offsetFromEnd)
	{
		return new CellCursor(blocksIterator, currentBlocK, nodesIterator,
				offset, offsetFromEnd);
	}

	/**
	 * Makes every cursor from seekPosition and cursorAtOffset on a cell a CellCursor; the raw
	 * iterator types are passed through unchanged.
	 */
	protected BlockCursor createCursor(ListIterator blocksIterator,
			Block currentBlocK, ListIterator nodesIterator, int offset,
			int offsetFromEnd)
	{
		return createCellCursor(blocksIterator, currentBlocK, nodesIterator, offset, offsetFromEnd);
	}

	public void setBackgroundColor(int color)
	{
		backgroundColor = color;
	}

	@Override
	protected synchronized void clear()
	{
		// Also drops the merge group, so hasCellSpan is false afterwards.
		super.clear();
		cellSpan = null;
	}

	public void setTopBorder(BorderProperty brd)
	{
		this.topBorder = brd;
	}

	public void setLeftBorder(BorderProperty brd)
	{
		this.leftBorder = brd;
	}

	public void setBottomBorder(BorderProperty brd)
	{
		this.bottomBorder = brd;
	}

	public void setRightBorder(BorderProperty brd)
	{
		this.rightBorder = brd;
	}

	/**
	 * Only the sum of child heights; top and bottom padding and margins are not added here.
	 */
	public int height()
	{
		return super.height();
	}

	/** Shading colour of the cell, 0 when it has none. */
	private int	backgroundColor;

	private BorderProperty topBorder;
	private BorderProperty	leftBorder;
	private BorderProperty	bottomBorder;
	private BorderProperty	rightBorder;

	/**
	 * A fixed width set through setWidth; width() uses it only when it is positive, and the
	 * default -1 means none.
	 */
	int	explicitWidth	= -1;

	private int	leftPadding		= 0;
	private int	bottomPadding	= 0;
	private int	topPadding		= 0;
	private int	rightPadding	= 0;
	public int	rowSpan;
	private int	leftMargin	= 0;
	private int	rightMargin	= 0;
	private int	topMargin	= 0;
	private int	bottomMargin	= 0;
	/**
	 * -1 until setRowIndex is called.
	 */
	private int	rowIndex		= -1;
	protected TableLayout.MergeGroup cellSpan = null;

	public void setRowIndex(int i)
	{
		rowIndex = i;
	}

	/**
	 * Stores a fixed cell width; a value of zero or less makes width() compute the width from the
	 * content again.
	 */
	public void setWidth(int width)
	{
		this.explicitWidth = width;
	}

	/**
	 * the total width of the cell, can be fixed. Includes horizontal padding
	 */
	public int width()
	{
		// For example, with no fixed width, a widest child of 200, padding of 4 on each side and
		// margins of 2 on each side give 212.
		return explicitWidth > 0 ? explicitWidth : super.width() + leftPadding
				+ leftMargin + rightPadding + rightMargin;
	}

}
