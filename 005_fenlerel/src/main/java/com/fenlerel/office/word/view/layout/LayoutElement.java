package com.fenlerel.office.word.view.layout;

/**
 * Base class representing an element of the doc text layout.
 *
 */
public abstract class LayoutElement
{
    /**
     * The element's width.
     */
    public abstract int width();

    /**
     * The element's height.
     */
    public abstract int height();

    /**
     * The length of the text processed by the element.
     */
    public abstract int length();

    /**
     * Returns the kind of the element.
     */
    public abstract int getKind();

    /**
     * Merely clears the pointers owned by this element, to be
     * used as a helper method by free() of this and subclasses.
     */
    protected abstract void clear();

    /**
     * Returns an iterator over the child elements positioned at the
     * specified text offset, or null if the element has no children.
     *
     * @return An iterator positioned at the text offset.
     */
    public abstract LayoutIterator iteratorAtOffset(int textOffset);

    /**
     * Returns an iterator over the child elements positioned at the
     * specified coordinates, or null if the element has no children.
     *
     * @param xpos
     *            X coordinate of the sought point.
     * @param ypos
     *            Y coordinate of the sought point.
     * @return The iterator positioned at the specified coordinates.
     */
    public abstract LayoutIterator iteratorAtPosition(int xpos, int ypos);

    /**
     * Called to dispose of the whole structure. It recursively frees every
     * layout element (represented by the resulting iterator) found in
     * the structure.
     */
    public final void free()
    {
        // Leaves return null here, so only containers recurse. Offset 0 puts the iterator before
        // the first child, so every child is visited.
        LayoutIterator iter = iteratorAtOffset(0);
        if (iter != null)
            while (iter.hasNext()) {
                LayoutElement element = iter.next();
                element.free();
            }
        // Children are freed before this element drops its own pointers, because clear() empties
        // the structure the iterator walks.
        clear();
    }
}
