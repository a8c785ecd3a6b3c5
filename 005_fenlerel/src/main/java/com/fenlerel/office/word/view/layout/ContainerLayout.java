package com.fenlerel.office.word.view.layout;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;

/**
 * A mutable container of layout elements that provides synchronization and
 * navigation for every mutation of its structure. The elements are
 * divided into sections of at most 100 elements.
 *
 */
public class ContainerLayout extends LayoutElement
{
    /**
     * The length covered by the element, initially - 0.
     */
    protected int length;

    /**
     * The layed out  element's height, initially - 0.
     */
    protected int height;

    /**
     * The layed out element's width, initially - 0; -1 when it has to be
     * recomputed.
     */
    protected int cachedWidth;

    /**
     * The sections holding the child elements. Initially, it is a
     * one element list.
     */
    protected List<Section> sections;

    /**
     * Returns an iterator positioned on the element at the given
     * Y coordinate; the X coordinate is not used.
     */
    @Override
    public LayoutIterator iteratorAtPosition(int x, int y)
    {
        return findPosition(x, y);
    }

    /**
     * Returns an iterator positioned on the element at the given
     * text offset.
     */
    @Override
    public LayoutIterator iteratorAtOffset(int textOffset)
    {
        return findPositionByLength(textOffset);
    }

    /**
     * The sections list starts with one empty section, because the iterators step through the
     * current section and expect one to exist.
     */
    public ContainerLayout()
    {
        sections = new com.fenlerel.list.SplittableList();
        sections.add(new Section());
    }

    @Override
    protected synchronized void clear()
    {
    	// Empties every section and then the list itself, and starts again with one empty
    	// section and zero totals.
    	ListIterator<Section> sectionIter = sections.listIterator();
    	while(sectionIter.hasNext())
    	{
    		sectionIter.next().elements.clear();
    	}
        sections.clear();
        sections.add(new Section());
        length = 0;
        height = 0;
        cachedWidth = 0;
    }

    /**
     * @return Always 1.
     * @see LayoutElement#getKind()
     */
    @Override
    public int getKind()
    {
        return 1;
    }

    /**
     * Finds the element whose vertical span holds yPos. yCum and lengthCum collect the heights and
     * lengths of everything before it. A yPos past the end lands on the last element.
     */
    public synchronized ContainerIterator findPosition(int x, int yPos)
    {
        int yCum = 0, lengthCum = 0;
        ListIterator<Section> sectionIterator = sections.listIterator();
        Section currentSection = null;
        LayoutElement ref = null;
        boolean found = false;
        /* Find the section containing yPos.
         */
        while (sectionIterator.hasNext())
        {
            found = false;
            currentSection = sectionIterator.next();
            // A section covers [yCum, yCum + height). Example: with heights 300 and 200, yPos 350
            // selects the second section, with yCum 300.
            if (currentSection._height + yCum > yPos)
            {
                found = true;
                break;
            }
            yCum += currentSection._height;
            lengthCum += currentSection.length;
        }
        
        // yPos is past the end. The loop left currentSection on the last section but has already
        // added its totals, so they are taken back.
        if(!found)
        {
            /* Move back on the last section.
             */
            yCum -= currentSection._height;
            lengthCum -= currentSection.length;
        }
        
        // now find concrete element on the position
        ListIterator sectionElements = currentSection.elements.listIterator();
        int yRemains = 0;
        found = false;
        while (sectionElements.hasNext())
        {
            found = false;
            ref = (LayoutElement) sectionElements.next();
            yRemains = ref.height();
            if (yRemains + yCum > yPos)
            {
                found = true; 
                break;
            }
            yCum += yRemains;
            lengthCum += ref.length();
        }
        
        // Same for the elements: stay on the last one and take back its totals, so that yCum is
        // its top. The previous() that follows puts the cursor before the element, so next()
        // returns it.
        if(!found && ref != null)
        {
            yCum -= yRemains;
            lengthCum -= ref.length();
        }
        /* Move back on the the found element.
         */
        if (ref != null)
            sectionElements.previous();
        
        return 
            createIterator(
                sectionIterator, currentSection, sectionElements, yCum,
                lengthCum);
    }

    /**
     * Same search, by text offset. An offset at or past the total length leaves the cursor at the
     * end of the last section, with the totals of the whole container.
     */
    public synchronized ContainerIterator findPositionByLength(int textOffset)
    {
        int yCum = 0, lengthCum = 0;
        ListIterator<Section> sectionIterator = sections.listIterator();
        Section currentSection = null;
        LayoutElement ref = null;
        while (sectionIterator.hasNext())
        {
            // An offset beyond all sections stops at the last section instead of running past it.
            currentSection = sectionIterator.next();
            
            /* Stop at the section containing the offset, or at the last one.
             */
            if (currentSection.length + lengthCum > textOffset
                    || !sectionIterator.hasNext())
                break;
            yCum += currentSection._height;
            lengthCum += currentSection.length;
        }

        // now find concrete element at the position
        ListIterator sectionElements = currentSection.elements.listIterator();
        while (sectionElements.hasNext())
        {
            ref = (LayoutElement) sectionElements.next();
            int len = ref.length();
            // An element covers [lengthCum, lengthCum + len). Example: with lengths 5 and 7,
            // offset 5 gives the second element, with lengthCum 5. Zero-length elements at the
            // offset are skipped.
            if (len + lengthCum > textOffset)
            {
                // Steps back so that the first next() returns the element holding the offset.
                sectionElements.previous(); 
                break;
            }
            yCum += ref.height();
            lengthCum += len;
        }

        return 
            createIterator(
                sectionIterator, currentSection, sectionElements, yCum,
                lengthCum);
    }

    /**
     * This method can be overriden in a subclass to create
     * a different ContainerIterator.
     */
    protected ContainerIterator createIterator(
        ListIterator<Section> sectionIterator,
        Section currentSection,
        ListIterator<LayoutElement> sectionElements,
        int height,
        int length)
    {
        return new ContainerIterator(sectionIterator, currentSection,
            sectionElements, height, length);
    }

    @Override
    public synchronized int height()
    {
        return height;
    }

    @Override
    public synchronized int length()
    {
        return length;
    }

    @Override
    public synchronized int width()
    {
        // -1 marks the width as stale. It is rebuilt from all children on the next call.
        if(cachedWidth < 0)
            updateCachedWidth();
        return cachedWidth;
    }

    /**
     * The width is the widest child, or 0 when there are none. The caller holds the lock.
     */
    private void updateCachedWidth()
    {
        cachedWidth = 0;
        for (Section section : sections)
        {
            for (LayoutElement element : section.elements)
                cachedWidth = Math.max(cachedWidth, element.width() );
        }
    }

    /**
     * An iterator over the elements of the container. It detects changes
     * made outside of it by remembering the length and the height of
     * the whole container.
     *
     */
    public class ContainerIterator implements LayoutIterator
    {
        /**
         * The text offset of the current element, or -1 after
         * a modification.
         */
        protected int textOffset = -1;

        /**
         * This iterator's y offset - the height of all
         * the elements before the current one, or -1 after a modification.
         */
        protected int yOffset = -1;

        /**
         * The element last returned by a move operation, null after
         * a modification.
         */
        protected LayoutElement lastElement = null;

        /** Values of lengths and heights of this element. */
        protected int lastLength = 0;
        protected int lastHeight = 0;

        /**
         * The iterator over the sections.
         */
        protected ListIterator<Section> sectionIterator;

        /**
         * The section whose elements are being iterated.
         */
        protected Section section;

        /**
         * The iterator over the elements of the current section.
         */
        protected ListIterator<LayoutElement> elementIterator;

        /**
         * The cumulative length and height before the cursor.
         */
        protected int cumulativeLength;
        protected int cumulativeHeight;
        /**
         * True when the last move was next(), so that the last element lies before the cursor and
         * is counted in the cumulative totals.
         */
        protected boolean lastWasNext;
        protected int snapshotHeight;
        protected int snapshotLength;

        /**
         * The finders have already called next() on currentSection. Stepping back sets the rule
         * every move keeps: the section cursor sits just before the current section, so
         * sectionIterator.next() returns it.
         */
        protected ContainerIterator(
                ListIterator<Section> sectionIterator,
                Section currentSection,
                ListIterator<LayoutElement> sectionElements,
                int height,
                int length)
        {
            synchronized(ContainerLayout.this)
            {
                /* Back up to the current section.
                 */
                sectionIterator.previous();

                this.sectionIterator = sectionIterator;
                this.section = currentSection;
                this.elementIterator = sectionElements;
                this.cumulativeLength = length;
                this.cumulativeHeight = height;

                textOffset = cumulativeLength;
                yOffset = cumulativeHeight;
                // Container totals at creation. A change made through another iterator makes them
                // differ, and the offset getters then throw ConcurrentModificationException.
                snapshotHeight = ContainerLayout.this.height;
                snapshotLength = ContainerLayout.this.length;
            }
        }

        /**
         * Returns an iterator for the same structure that is valid for the most
         * recent length and height.
         */
        @Override
        public LayoutIterator relocate()
        {
            // Searches again by text offset in the current structure, which picks up the new
            // totals.
            return findPositionByLength(cumulativeLength);
        }

        private void checkHeightVersion()
        {
            if (snapshotHeight != ContainerLayout.this.height)
                throw new ConcurrentModificationException();
        }

        private void checkLengthVersion()
        {
            if (snapshotLength!=ContainerLayout.this.length)
                throw new ConcurrentModificationException();
        }

        /**
         * Returns the current cumulative length offset.
         */
        @Override
        public int getTextOffset()
        {
            checkLengthVersion();

            // textOffset is -1 after add, remove, set or an adjust call. The next move sets it
            // again.
            if (textOffset < 0)
                throw new IllegalStateException();
            return textOffset;
        }

        @Override
        public int getYOffset()
        {
            checkHeightVersion();

            if (yOffset < 0)
                throw new IllegalStateException();
            return yOffset;
        }

        /**
         * Rebuilds a section's totals by summing its elements.
         */
        private void recomputeSection(Section currentSection)
        {
            ListIterator subIter = currentSection.elements.listIterator();
            int len = 0;
            int hght = 0;
            LayoutElement el;

            while (subIter.hasNext())
            {
                el = (LayoutElement) subIter.next();
                hght += el.height();
                len += el.length();
            }
            currentSection._height = hght;
            currentSection.length = len;
        }

        /**
         * Splits the current section at the element iterator position.
         * The elements after the position move to a new section, which
         * is inserted after the current one and becomes the current section.
         *
         */
        private void splitSection()
        {
            Section newSection = new Section();
            // The elements after the cursor move into the new list. Example: with 100 elements and
            // the cursor after 60, 60 stay and 40 move.
            com.fenlerel.list.SplittableList newSublist =
                    section.elements.splitAt(
                            elementIterator);
            newSection.elements = newSublist;

            recomputeSection(newSection);

            // The old section keeps its totals minus what moved, so the container totals stay the
            // same.
            section._height -= newSection._height;
            section.length -= newSection.length;

            /* Insert the new section after the current one.
             */
            sectionIterator.next();
            // The next() above returned the current section, so add() inserts the new section
            // after it. previous() then returns the new section and leaves the cursor just before
            // it.
            sectionIterator.add(newSection);
            sectionIterator.previous();

            section = newSection;
            // The cursor starts before the moved elements, so the element being added goes in
            // front of them.
            elementIterator = newSublist.listIterator();
        }

        /**
         * Adds element to the current section. If the section already
         * holds 100 elements, it is split first.
         *
         * @see java.util.ListIterator#add(java.lang.Object)
         */
        public void addElement(LayoutElement element)
        {
            synchronized(ContainerLayout.this)
            {
                // At the start of a section that has a preceding one, the element goes at the end
                // of the previous section instead. previous() returns that section and keeps the
                // cursor just before it.
                if (hasPrevious() && !(elementIterator.hasPrevious()))
                {
                    section = sectionIterator.previous();
                    elementIterator = section.elements.listIteratorAtEnd();
                }
                Section currentSection = section;

                /* A section holds at most 100 elements.
                 */
                if (currentSection.elements.size() >= 100)
                {
                    // A full section is split at the cursor, and the element joins the front of
                    // the new part. With the cursor after 60 of 100 elements, the new section ends
                    // up holding 41.
                    if (!elementIterator.hasPrevious())
                    {
                        Section newSection = new Section();
                        sectionIterator.add(newSection);
                        sectionIterator.previous();
                        section = newSection;
                        elementIterator = newSection.elements.listIterator();
                    }
                    else
                        splitSection();
                    currentSection = section;
                }

                elementIterator.add(element);
                int elementLength = element.length();
                int elementHeight = element.height();
                currentSection.length += elementLength;
                currentSection._height += elementHeight;

                // The cursor is now after the new element, so its totals count toward the
                // position.
                this.cumulativeLength += elementLength;
                this.cumulativeHeight += elementHeight;

                /* Invalidate the offsets of this iterator.
                 */
                textOffset = -1;
                yOffset = -1;
                lastElement = null;

                ContainerLayout.this.height += elementHeight;
                // A width of -1 stays stale. Otherwise an insert can only widen the maximum.
                if(ContainerLayout.this.cachedWidth >= 0)
                    ContainerLayout.this.cachedWidth = Math.max(
                        ContainerLayout.this.cachedWidth, element.width() );
                ContainerLayout.this.length += elementLength;
                // Moving the snapshot along with the change keeps this iterator valid, while other
                // iterators over the container start throwing.
                snapshotLength += elementLength;
                snapshotHeight += elementHeight;
            }
        }

        /* @see java.util.ListIterator#hasNext()
         */
        @Override
        public boolean hasNext()
        {
            synchronized(ContainerLayout.this)
            {
                boolean result = elementIterator.hasNext();
                if (!result)
                {
                    // next() returns the current section, hasNext() then asks whether another
                    // follows, and previous() puts the cursor back.
                    sectionIterator.next();
                    result = sectionIterator.hasNext();
                    sectionIterator.previous();
                }
                return result;
            }
        }

        /* @see java.util.ListIterator#hasPrevious()
         */
        @Override
        public boolean hasPrevious()
        {
            synchronized(ContainerLayout.this)
            {
                boolean result = elementIterator.hasPrevious();
                if (!result)
                {
                    result = sectionIterator.hasPrevious();
                }
                return result;
            }
        }

        /**
         * @see java.util.ListIterator#next()
         */
        public LayoutElement nextElement()
        {
            synchronized(ContainerLayout.this)
            {
                if (!elementIterator.hasNext())
                {
                    /* Move to the first element of the following
                     * section.
                     */
                    sectionIterator.next();
                    // The first next() returns the current section and the second the following
                    // one. previous() then leaves the cursor just before the new current section.
                    section = sectionIterator.next();
                    sectionIterator.previous();
                    elementIterator = section.elements.listIterator();
                }

                // The offsets are set to the start of the returned element before its totals are
                // added.
                textOffset = cumulativeLength;
                yOffset = cumulativeHeight;

                LayoutElement result = elementIterator.next();
                int length = result.length();
                int height = result.height();
                cumulativeLength += length;
                cumulativeHeight += height;
                // Kept so that remove() and set() can take the element out of the cumulative
                // totals, since it lies before the cursor.
                lastHeight = height;
                lastLength = length;
                lastElement = result;
                lastWasNext = true;

                return result;
            }
        }

        /**
         * @see java.util.ListIterator#next()
         */
        @Override
        public LayoutElement next()
        {
            return nextElement();
        }

        @Override
        public LayoutElement peek()
        {
            synchronized(ContainerLayout.this)
            {
                nextElement();
                return previousElement();
            }
        }

        /**
         * Index based access is not supported.
         *
         * @see java.util.ListIterator#nextIndex()
         */
        @Override
        public int nextIndex()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see java.util.ListIterator#previous()
         */
        public LayoutElement previousElement()
        {
            synchronized(ContainerLayout.this)
            {
                /* Move to the previous section if this one is exhausted.
                 */
                if (!elementIterator.hasPrevious())
                {
                    // previous() returns the preceding section and leaves the cursor before it, as
                    // the positioning rule requires.
                    section = sectionIterator.previous();
                    elementIterator = section.elements.listIteratorAtEnd();
                }

                LayoutElement result = elementIterator.previous();
                cumulativeLength -= result.length();
                cumulativeHeight -= result.height();
                textOffset = cumulativeLength;
                yOffset = cumulativeHeight;

                // After a backward move the element lies after the cursor, so remove() and set()
                // have nothing to take off.
                lastHeight = 0;
                lastLength = 0;

                lastElement = result;
                lastWasNext = false;
                return result;
            }
        }

        /**
         * @see java.util.ListIterator#previous()
         */
        @Override
        public LayoutElement previous()
        {
            return previousElement();
        }

        /**
         * Index based access is not supported.
         *
         * @see java.util.ListIterator#previousIndex()
         */
        @Override
        public int previousIndex()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see java.util.ListIterator#remove()
         */
        @Override
        public void remove()
        {
            synchronized(ContainerLayout.this)
            {
                // Allowed once after a next() or previous(). A second call without a move in
                // between throws.
                if (lastElement == null)
                {
                    throw new IllegalStateException();
                }
                elementIterator.remove();
                cumulativeLength -= lastLength;
                cumulativeHeight -= lastHeight;

                lastLength = 0;
                lastHeight = 0;
                textOffset = -1;
                yOffset = -1;

                int oldLength = lastElement.length();

                section.length -= oldLength;
                ContainerLayout.this.length -= oldLength;
                snapshotLength -= oldLength;

                int oldHeight = lastElement.height();
                section._height -= oldHeight;
                ContainerLayout.this.height -= oldHeight;
                // Removing an element can shrink the widest child, so the width is marked stale.
                ContainerLayout.this.cachedWidth = -1;
                snapshotHeight -= oldHeight;

                lastElement = null;
                /* If this section just deleted was empty, remove
                 * it from the sections list.
                 */
                if (section.elements.size() == 0
                        && ContainerLayout.this.sections.size() > 1)
                {
                    // An emptied section is dropped unless it is the only one. next() returns it
                    // so that remove() can take it out. The cursor then moves to the start of the
                    // following section or, if there is none, to the end of the preceding one.
                    sectionIterator.next();
                    sectionIterator.remove();
                    if (sectionIterator.hasNext())
                    {
                        section = sectionIterator.next();
                        sectionIterator.previous();
                        elementIterator = section.elements.listIterator();
                    }
                    else
                    {
                        section = sectionIterator.previous();
                        elementIterator = section.elements.listIteratorAtEnd();
                    }
                }
            }
        }

        /**
         * @see java.util.ListIterator#add(Object)
         */
        @Override
        public void add(LayoutElement o)
        {
            addElement(o);
        }

        public void setElement(LayoutElement element)
        {
            synchronized(ContainerLayout.this)
            {
                if (lastElement == null)
                {
                    throw new IllegalStateException();
                }

                elementIterator.set(element);
                cumulativeLength -= lastLength;
                cumulativeHeight -= lastHeight;

                // The new element lies before the cursor only after a forward move, so only then
                // are its totals added.
                if ( lastWasNext )
                {
                    cumulativeLength += element.length();
                    cumulativeHeight += element.height();
                }

                lastLength = 0;
                lastHeight = 0;
                textOffset = -1;
                yOffset = -1;

                // Totals change by the difference. Example: replacing length 5 with 8 adds 3 to
                // the section, the container and the snapshot.
                int oldLength = lastElement.length();
                int newLength = element.length();

                section.length += (newLength - oldLength);
                ContainerLayout.this.length += (newLength - oldLength);
                snapshotLength += (newLength - oldLength);

                int oldHeight = lastElement.height();
                int newHeight = element.height();

                section._height += (newHeight - oldHeight);
                ContainerLayout.this.height += (newHeight - oldHeight);
                snapshotHeight += (newHeight - oldHeight);

                ContainerLayout.this.cachedWidth = -1;

                lastElement = null;

            }
        }

        /**
         * @see java.util.ListIterator#set(Object)
         */
        @Override
        public void set(LayoutElement o)
        {
            setElement(o);
        }

        /**
         * The increment may be negative. As with remove(), this is allowed only once after a move.
         */
        @Override
        public void adjustHeight(int lengthChanged, int increment)
        {
            synchronized(ContainerLayout.this)
            {
                if (lastElement == null)
                {
                    throw new IllegalStateException();
                }
                if ( lastWasNext )
                {
                    cumulativeHeight += increment;
                }

                lastLength = 0;
                lastHeight = 0;
                textOffset = -1;
                yOffset = -1;

                section._height += increment;
                ContainerLayout.this.height += increment;
                snapshotHeight += increment;

                // Only a nonzero lengthChanged marks the width stale. A change of height alone
                // keeps the cached width.
                if(lengthChanged != 0)
                    ContainerLayout.this.cachedWidth = -1;

                lastElement = null;
            }
        }

        /**
         * Updates the lengths only. The cached width is left untouched.
         */
        @Override
        public void adjustLength(int increment)
        {
            synchronized(ContainerLayout.this)
            {
                if (lastElement == null)
                {
                    throw new IllegalStateException();
                }
                if ( lastWasNext )
                {
                    cumulativeLength += increment;
                }

                lastLength = 0;
                lastHeight = 0;
                textOffset = -1;
                yOffset = -1;

                section.length += increment;
                ContainerLayout.this.length += increment;
                snapshotLength += increment;

                lastElement = null;
            }
        }
    }

    /**
     * A section of the container: a list of elements together with
     * their combined length and height.
     *
     */
    protected static class Section
    {
        /**
         * The list of the elements in this section.
         */
        com.fenlerel.list.SplittableList<LayoutElement> elements = new com.fenlerel.list.SplittableList();

        /**
         * The combined length of all the elements in the section.
         */
        int length = 0;

        /**
         * The combined heights of all the elements in the section.
         */
        int _height = 0;
    }
}
