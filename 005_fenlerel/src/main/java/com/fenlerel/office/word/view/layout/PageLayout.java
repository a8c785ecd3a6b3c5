package com.fenlerel.office.word.view.layout;

import com.fenlerel.office.word.documentModel.properties.BorderProperty;

import java.util.ListIterator;


/**
 * A container with page metrics: margins, paddings, borders, an optional explicit width, a section
 * index and a page number.
 */
public class PageLayout extends ContainerLayout
{
    private int sectionIndex;

    private BorderProperty rightBorder;
    private BorderProperty topBorder;
    private BorderProperty bottomBorder;
    private BorderProperty leftBorder;

	public int columnCount;
	/**
	 * A value of 0 or below means no explicit width, so -1 keeps the computed width.
	 */
	int explicitWidth = -1;
    private int leftMargin = 0;
    private int rightMargin = 0;
    private int topMargin = 0;
    private int bottomMargin = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingTop = 0;
    private int paddingBottom = 0;

    /**
     * The page index, or -1 if it is not set.
     */
    private int pageNumber = -1;

    /**
     * The wrapper index range of this page, or null if there is none.
     */
    protected TableGrid2.IndexList wrapper = null;

    /**
     * Routes iterator creation through createPageCursor, so every iterator of a page is a
     * PageCursor and subclasses only need to override that one method.
     */
    @Override
    protected ContainerIterator createIterator(
        ListIterator sectionIterator,
        Section currentSection,
        ListIterator sectionElements,
        int height,
        int length)
    {
        return createPageCursor(sectionIterator,
                currentSection, sectionElements, height, length);
    }

    /**
     * Drops the child sections first, then the wrapper range, both under the container lock.
     */
    @Override
    protected synchronized void clear()
    {
        super.clear();
        wrapper = null;
    }

    /**
     * Tells if this page layout contains a wrapper.
     */
    public boolean hasWrapper()
    {
        return wrapper != null;
    }

    /**
     * Tells the first index of the wrapper, or -1, if no wrapper
     * is set. If hasWrapper() returns false, this method will
     * always return -1. The indexes are first,last.
     */
    public int getWrapperStart()
    {
        return wrapper != null ?
            wrapper.getFirstIndex() : -1;
    }

    /**
     * Tells the last index of the wrapper, or -1, if no wrapper
     * is set. If hasWrapper() returns false, this method will
     * always return -1. The indexes are first,last.
     */
    public int getWrapperEnd()
    {
        return wrapper != null ?
            wrapper.getLastIndex() : -1;
    }

    /**
     * PageLayout.
     *
     * @return Always 3.
     */
    @Override
    public int getKind()
    {
        return 3;
    }

    /**
     * Returns the height of this page, as computed by the container.
     *
     */
    @Override
    public int height()
    {
        return super.height();
    }

    /**
     * Returns the explicit width of this page if it is set, otherwise the
     * content width plus the left and right margins and paddings.
     *
     */
    @Override
    public int width()
    {
    	// Margins and paddings are added only when no positive explicit width is set. Example:
    	// content 400, margins 20 and 20, paddings 5 and 5 give 450.
    	return explicitWidth > 0 ?
    		explicitWidth :
    		super.width() +
    		(leftMargin + paddingLeft + rightMargin + paddingRight);
    }

    /**
     * If this value is positive, it overrides the width computed
     * for the page.
     *
     */
    public void setWidth(int newExplicitWidth)
    {
    	explicitWidth = newExplicitWidth;
    } 

    public void setLeftMargin(float margin)
    {
        // Adding 0.999 and truncating rounds up any fraction above 0.001: 10.2 gives 11, 10.0
        // gives 10, 10.0005 gives 10. Truncation is toward zero, so -1.5 gives 0.
        leftMargin = (int)(margin + 0.999);
    }

    public void setRightMargin(float margin)
    {
        rightMargin = (int)(margin + 0.999);
    }

    public void setTopMargin(float margin)
    {
        topMargin = (int)(margin + 0.999);
    }

    public void setBottomMargin(float margin)
    {
        bottomMargin = (int)(margin + 0.999);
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

    public void setPaddingLeft(float padding)
    {
        // Rounded up in the same way as the margins.
        paddingLeft = (int)(padding + 0.999);
    }

    public void setPaddingRight(float padding)
    {
        paddingRight = (int)(padding + 0.999);
    }

    public void setPaddingTop(float padding)
    {
        paddingTop = (int)(padding + 0.999);
    }

    public void setPaddingBottom(float padding)
    {
        paddingBottom = (int)(padding + 0.999);
    }

    public int getPaddingLeft()
    {
        return paddingLeft;
    }

    public int getPaddingRight()
    {
        return paddingRight;
    }

    public int getPaddingTop()
    {
        return paddingTop;
    }

    public int getPaddingBottom()
    {
        return paddingBottom;
    }

    public BorderProperty getLeftBorder()
    {
        return leftBorder;
    }

    public BorderProperty getRightBorder()
    {
        return rightBorder;
    }

    public BorderProperty getTopBorder()
    {
        return topBorder;
    }

    public BorderProperty getBottomBorder()
    {
        return bottomBorder;
    }

    /**
     * Override this to supply another cursor type; createIterator always delegates here.
     */
    protected PageCursor createPageCursor(
        ListIterator<Section> sectionIterator,
        Section currentSection,
        ListIterator<LayoutElement> sectionElements,
        int height,
        int length)
    {
        PageCursor cursor = new PageCursor(
                sectionIterator, currentSection,
                sectionElements, height, length);
        return cursor;
    }

    /**
     * The iterator used by this container.
     */
    public class PageCursor extends ContainerIterator
    {
        protected PageCursor(
                ListIterator<Section> sectionIterator,
                Section currentSection,
                ListIterator<LayoutElement> sectionElements,
                int height,
                int length)
        {
            super(sectionIterator, currentSection, sectionElements, height, length);
        }
        
        @Override
        public int getYOffset()
        {
            return super.getYOffset();
        }
    }

    public void setLeftBorder(BorderProperty borderProperty)
    {
        leftBorder = borderProperty;
    }

    public void setRightBorder(BorderProperty borderProperty)
    {
        rightBorder = borderProperty;
    }

    public void setTopBorder(BorderProperty borderProperty)
    {
        topBorder = borderProperty;
    }

    public void setBottomBorder(BorderProperty borderProperty)
    {
        bottomBorder = borderProperty;
    }

    public int getSectionIndex()
    {
        return sectionIndex;
    }

    public void setSectionIndex(int newSectionIndex)
    {
        sectionIndex = newSectionIndex;
    }

    /**
     * @return The index of this page or -1, if it is not set.
     */
    public int getPageNumber()
    {
        return pageNumber;
    }

    public void setPageNumber(int newPageNumber)
    {
        pageNumber = newPageNumber;
    }
}
