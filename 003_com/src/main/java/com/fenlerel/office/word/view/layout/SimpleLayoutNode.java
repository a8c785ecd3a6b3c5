/*
 * Leaf layout node whose height, width, length, start index, top margin, trailer, cached offset
 * and list-level data are all set by callers. It has no children, so cursorAt and seek return
 * null, and free() only calls the empty clear(). hasArrays and getKind let callers tell it apart
 * from its subclasses.
 */
package com.fenlerel.office.word.view.layout;

public class SimpleLayoutNode extends LayoutNode
{
	/**
	 * Copies every field except cachedOffset, which starts at zero; levelData refers to the same
	 * object as in other.
	 */
	public SimpleLayoutNode(SimpleLayoutNode other)
	{
		startIndex = other.startIndex;
		_height = other._height;
		_width = other._width;
		spanLength = other.spanLength;
		marginTop = other.marginTop;
		trailer = other.trailer;
		levelData = other.levelData;
	}

	public SimpleLayoutNode()
	{
	}
    
	public boolean hasArrays()
	{
		return false;
	}
	
	public final void setLevelData(ListLevelInfo levelData)
	{
		this.levelData = levelData;
	}

	/**
	 * Returns the kind of this node
	 */
	public int getKind()
	{
		return 0;
	}

	public int getCachedOffset()
	{
		return cachedOffset;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getTrailer()
	{
		return trailer;
	}

	public final ListLevelInfo getLevelData()
	{
		return levelData;
	}

	/**
	 * Clears this node; called from free()
	 */
	@Override
	protected void clear()
	{
	}

	public NodeIterator seek(int relpos, int pixel)
	{
		return null;
	}

	public int height()
	{
		return _height;
	}
	protected ListLevelInfo levelData = null;

	public int length()
	{
		return spanLength;
	}

	public void setHeight(int _height)
	{
		this._height = _height;
	}

	/**
	 * Resets cachedOffset to zero only when the length actually changes; setting the same length
	 * keeps the cached offset.
	 */
	public void setLength(int spanLength)
	{
		if (this.spanLength != spanLength)
		{
			cachedOffset = 0;
		}
		this.spanLength = spanLength;
	}

	public void setWidth(int _width)
	{
		this._width = _width;
	}

	public NodeIterator cursorAt(int pos)
	{
		return null;
	}

	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}

	public void setCachedOffset(int offset)
	{
		cachedOffset = offset;
	}

	public void setMarginTop(int marginTop)
	{
		this.marginTop = marginTop;
	}

	public void setTrailer(int trailer)
	{
		this.trailer = trailer;
	}

	protected int _width;
	
	protected int	startIndex		= 0;
	protected int	_height			= 0;
	public int width()
	{
		return _width;
	}

	protected int	spanLength		= 0;
	protected int	marginTop		= 0;
	protected int	trailer			= 0;

	 protected int cachedOffset = 0;

}
