/*
 * Leaf layout box that copies another box's metrics and holds caller-supplied width, height and
 * offset arrays, which setArrays stores together and the getters return.
 */
package com.fenlerel.office.word.view.layout;

/**
 * A leaf layout box that keeps its cached metrics in three integer arrays.
 *
 */
public class IntArrayBox extends LayoutBox
{
    int[] widths;
    int[] heights;
    int[] offsets;


    public IntArrayBox(LayoutBox source)
    {
        super(source);
    }

    /**
     * Keeps the given array references without copying them.
     */
    public void setArrays(int[] _widths, int[] _heights, int[] newOffsets)
    {
        widths = _widths;
        heights = _heights;
        offsets = newOffsets;
    }

    public int[] getHeights()
    {
        return heights;
    }

    public int[] getWidths()
    {
        return widths;
    }

    public int[] getOffsets()
    {
        return offsets;
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }

    /**
     * Returns the text length, not the inherited spaceAfter field.
     */
    @Override
    public int getSpaceAfter()
    {
        return length;
    }
}
