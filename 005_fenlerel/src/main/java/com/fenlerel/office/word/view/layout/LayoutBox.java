package com.fenlerel.office.word.view.layout;

/**
 * A leaf-like element of the layout structure with fixed metrics.
 *
 */
public class LayoutBox extends LayoutElement
{
    /**
     * A computed indent property.
     */
    protected int indent = 0;

    /**
     * The layed out  element's height, initially - 0.
     */
    protected int _height = 0;

    /**
     * The layed out element's width, initially - 0.
     */
    protected int _width = 0;

    /**
     * The length of the text processed by the element, initially - 0.
     */
    protected int length = 0;

    /**
     * Vertical spacing around the box. Only the value after the box has a getter.
     */
    protected int spaceBefore = 0;
    protected int spaceAfter = 0;

    /* A cached offset, reset to 0 whenever the length changes.
     */
    protected int cachedOffset = 0;

    /**
     * The properties of a list inside the element.
     */
    protected ListInfo listInfo = null;

    public LayoutBox()
    {
    }

    /**
     * Copies the metrics but not cachedOffset, which starts at 0 in the copy. The ListInfo object
     * is shared with the source, not duplicated.
     */
    public LayoutBox(LayoutBox source)
    {
        indent = source.indent;
        _height = source._height;
        _width = source._width;
        length = source.length;
        spaceBefore = source.spaceBefore;
        spaceAfter = source.spaceAfter;
        listInfo = source.listInfo;
    }

    /**
     * @return Always 0.
     *
     * @see LayoutElement#getKind()
     */
    @Override
    public int getKind()
    {
        return 0;
    }

    /**
     * Only layouts representing leaf objects should override and return true.
     *
     */
    public boolean isLeaf()
    {
        return false;
    }

    /**
     * @return null
     * @see LayoutElement#iteratorAtPosition(int, int)
     */
    @Override
    public LayoutIterator iteratorAtPosition(int x, int y)
    {
        return null;
    }

    /**
     * @return Always null.
     * @see LayoutElement#iteratorAtOffset(int)
     */
    @Override
    public LayoutIterator iteratorAtOffset(int textOffset)
    {
        return null;
    }

    /**
     * Merely clears the pointers owned by this element.
     */
    @Override
    protected void clear()
    {
    }

    /**
     * @return The height.
     * @see LayoutElement#height()
     */
    @Override
    public int height()
    {
        return _height;
    }

    /**
     * @return The length.
     * @see LayoutElement#length()
     */
    @Override
    public int length()
    {
        return length;
    }

    /**
     * @return The width.
     * @see LayoutElement#width()
    */
    @Override
    public int width()
    {
        return _width;
    }

    public void setIndent(int newIndent)
    {
        indent = newIndent;
    }

    /**
     * Sets the height.
     */
    public void setHeight(int newHeight)
    {
        this._height = newHeight;
    }

    /**
     * Sets the width.
     */
    public void setWidth(int newWidth)
    {
        this._width = newWidth;
    }

    public void setLength(int newLength)
    {
        // The cached offset belongs to the old length, so it is dropped only when the length
        // really changes. Setting the same length keeps it.
        if(length != newLength)
            cachedOffset = 0;
        this.length = newLength;
    }

    public int getCachedOffset()
    {
        return cachedOffset;
    }

    public void setCachedOffset(int newOffset)
    {
        cachedOffset = newOffset;
    }

    public int getIndent()
    {
        return indent;
    }

    public void setSpaceBefore(int _spaceBefore)
    {
        spaceBefore = _spaceBefore;
    }

    public void setSpaceAfter(int _spaceAfter)
    {
        spaceAfter = _spaceAfter;
    }

    public int getSpaceAfter()
    {
        return spaceAfter;
    }

    public final ListInfo getListInfo()
    {
        return listInfo;
    }

    public final void setListInfo(ListInfo _listInfo)
    {
        listInfo = _listInfo;
    }
}
