/*
 * Holds a cursor's place in the box tree: text position, x and y, the box and table row and cell
 * it lies in, indents and start and end markers, filled in by layout passes and copied between
 * states. setCurrent is the one setter that notifies the LayoutListener, and only on a real
 * change, so copyFrom, copyLayout and invalidate can fire it while zeroAll, run from the
 * constructor, does not. The copy methods differ in scope: copyFrom carries the text position and
 * markers, copyLayout the height and width, and copyPosition only the coordinates.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;

/**
 * Position and layout state of a cursor within the box hierarchy.
 */
public class LayoutState
{

    public interface LayoutListener
    {
        void onChanged();
    }

    /**
     * Plain data holder; a new span has index -1 and every other field zero or null.
     */
    static public class BoxSpan
    {
        public int index;

        public int start;

        public int end;

        public int count;

        public int depth;

        public TableLayout spanBox;

        public int left;

        public int right;

        public int flags;

        public int extra;

        public BoxSpan()
        {
            // -1 marks an index that has not been assigned.
            index = -1;
            start = 0;
            end = 0;
            count = 0;

            depth = 0;
            spanBox = null;
            left = 0;
            right = 0;
            flags = 0;
            extra = 0;
        }
    }

    public BoxSpan span;

    // Notified when the current box changes.
    protected LayoutListener listener;

    /**
     * Text offset of the cursor; PositionBox sets it to the run start plus the offset it finds.
     */
    public int _textPos;

    protected int _x;

    protected int _y;

    protected int tag;

    protected LayoutNode box;

    protected TableCell lineMarker;

    protected LayoutNode tableRow;

    protected int _tableLevel;

    /**
     * Private so that, apart from zeroAll, every change goes through setCurrent and reaches the
     * listener.
     */
    private LayoutNode current;

    protected int _height;

    protected int baseline;

    protected int width;

    protected boolean laidOut;

    protected int indent;

    protected int leftSpace;

    protected int rightSpace;

    /**
     * PositionBox stores here whether the run holding the position is right-to-left.
     */
    protected boolean underlined;

    /**
     * -1 when unset; both zeroAll and invalidate reset it to -1.
     */
    protected int startPos;

    protected int endPos;

    private boolean flagged;

    public LayoutState()
    {
        this(null);
    }

    public LayoutState(LayoutListener listener)
    {
        this.listener = listener;
        zeroAll();
    }

    public void setCurrent(LayoutNode c)
    {
        // Compares by reference; the field is assigned before onChanged, so a listener reading
        // getCurrent sees the new node.
        if (null != listener && current != c)
        {
            current = c;
            listener.onChanged();
        }
        else
        {
            current = c;
        }
    }

    public int getWidth()
    {
        return width;
    }

    public int getTableLevel()
    {
        return _tableLevel;
    }

    /**
     * Height of the box the cursor lies in, or 0 when no box is set, which is the invalid state.
     */
    public int getContentHeight()
    {
        return (null != box)
            ? box.height()
            : 0;
    }

    public int getBaseline()
    {
        return baseline;
    }

    public int getLeftSpace()
    {
        return leftSpace;
    }

    public int getRightSpace()
    {
        return rightSpace;
    }

    /**
     * Casts tableRow, which setTableCell fills with a TableLayout; it is null after invalidate.
     */
    public TableLayout getTableRow()
    {
        return (TableLayout)tableRow;
    }

    public LayoutNode getCurrent()
    {
        return current;
    }

    public boolean isUnderlined()
    {
        return underlined;
    }

    public TableCell getLineMarker()
    {
        return lineMarker;
    }

    public LayoutNode getBox()
    {
        return box;
    }

    public int getIndent()
    {
        return indent;
    }

    public int getTag()
    {
        return tag;
    }

    boolean isFlagged()
    {
        return flagged;
    }

    public boolean isLaidOut()
    {
        return laidOut;
    }

    /**
     * Unlike invalidate, this also resets _textPos and assigns current directly, so the listener
     * is not called; indent, _height, width, baseline, laidOut and flagged keep their field
     * defaults.
     */
    private void zeroAll()
    {
        _textPos = 0;
        _x = 0;
        _y = 0;
        tag = 0;
        box = null;
        lineMarker = null;
        tableRow = null;
        _tableLevel = 0;
        current = null;
        leftSpace = 0;
        rightSpace = 0;
        underlined = false;
        startPos = -1;
        endPos = -1;
    }

    public int getStartPos()
    {
        return startPos;
    }

    public int getEndPos()
    {
        return endPos;
    }

    /**
     * Copies position and markers, including flagged, laidOut and baseline; _height and width are
     * not copied.
     */
    public void copyFrom(LayoutState b)
    {
        _textPos = b._textPos;
        _x = b._x;
        _y = b._y;
        tag = b.tag;
        box = b.box;
        flagged = b.flagged;
        lineMarker = b.lineMarker;
        tableRow = b.tableRow;
        setCurrent(b.current);
        _tableLevel = b._tableLevel;
        indent = b.indent;
        leftSpace = b.leftSpace;
        rightSpace = b.rightSpace;
        underlined = b.underlined;
        startPos = b.startPos;
        endPos = b.endPos;
        laidOut = b.laidOut;
        baseline = b.baseline;
    }

    public void setFlagged(boolean fl)
    {
        flagged = fl;
    }

    /**
     * Copies geometry and the enclosing boxes only; _textPos, flagged, laidOut, baseline and the
     * start and end positions stay as they were.
     */
    public void copyLayout(LayoutState b)
    {
        _x = b._x;
        _y = b._y;
        tag = b.tag;
        box = b.box;
        _height = b._height;
        width = b.width;
        lineMarker = b.lineMarker;
        tableRow = b.tableRow;
        setCurrent(b.current);
        _tableLevel = b._tableLevel;
        indent = b.indent;
        leftSpace = b.leftSpace;
        rightSpace = b.rightSpace;
        underlined = b.underlined;
    }

    public void copyPosition(LayoutState b)
    {
        _x = b._x;
        _y = b._y;
    }

    public int getHeight()
    {
        return _height;
    }

    public int getX()
    {
        return _x;
    }

    public int getY()
    {
        return _y;
    }

    /**
     * Keeps _textPos, _height, width, baseline, laidOut and flagged; afterwards isValid returns
     * false.
     */
    public void invalidate()
    {
        _x = 0;
        _y = 0;
        tag = 0;
        box = null;
        lineMarker = null;
        tableRow = null;
        _tableLevel = 0;
        setCurrent(null);
        indent = 0;
        leftSpace = 0;
        rightSpace = 0;
        underlined = false;
        startPos = -1;
        endPos = -1;
    }

    /**
     * Valid means a box has been assigned by a layout pass or by a copy.
     */
    public boolean isValid()
    {
        return null != box;
    }

    public void setEndPos(int pos)
    {
        endPos = pos;
    }

    public void setStartPos(int pos)
    {
        startPos = pos;
    }

    /**
     * The table and the cell of a table border hit (View.hitTest): getTableRow, getLineMarker.
     */
    public void setTableCell(TableLayout table, TableCell cell)
    {
        tableRow = table;
        lineMarker = cell;
    }

}
