package com.fenlerel.office.word.view.layout;

import java.util.ListIterator;

/**
 * An iterator over the child elements of a layout container that also
 * tracks the text offset and the Y offset of its position.
 *
 */
public interface LayoutIterator extends ListIterator<LayoutElement>
{
    /**
     * Returns the element after the current position and leaves the position as it was. In the
     * container iterator this is a next() followed by a previous(), so a following element must
     * exist, and the call counts as a move for remove() and set().
     */
    public abstract LayoutElement peek();

    /**
     * Returns an iterator for the same structure that is valid for the most
     * recent length and height.
     */
    public abstract LayoutIterator relocate();

    /**
     * Called after the element last returned by this iterator changed
     * its height, to update the cumulative heights.
     *
     * @param lengthChanged Nonzero if the cached width of the container
     *                        has to be recomputed.
     * @param increment The increment of the element's height.
     */
    public abstract void adjustHeight(int lengthChanged, int increment);

    /**
     * Returns the current cumulative length offset.
     */
    public abstract int getTextOffset();

    /**
     * Returns the virtual Y offset of the currently processed object.
     */
    public abstract int getYOffset();

    /**
     * Called after the element last returned by this iterator changed
     * its length, to update the cumulative lengths.
     *
     * @param increment The increment of the element's length.
     */
    public abstract void adjustLength(int increment);

}
