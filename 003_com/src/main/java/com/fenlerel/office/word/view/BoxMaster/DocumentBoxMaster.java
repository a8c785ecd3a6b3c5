/*
 * Holds the layout tree for a whole document and answers pixel queries over it: the height of a
 * character range, the offset reached by moving a number of pixels down or up, and the offset at
 * an x/y point. The constructor registers with the wrapper. finishLayout fills the tree through
 * BoxFiller, sets list numbering through NumberingUpdater, then has the wrapper create boxes over
 * the whole length. Every query starts from getBoxPath, a list of iterators leading from the root
 * to the leaf holding an offset. It walks siblings, subtracting heights and adding lengths, and
 * enters table cells through TableLayout methods. dispose frees the root and nulls every
 * reference.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.view.layout.CompositeLayoutNode;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;

public class DocumentBoxMaster
{
    /**
     * Tree length read right after buildBoxTree. finishLayout lays out up to this value and
     * getDocumentLength reports it.
     */
    int _documentLengthInTree;
    
    protected DocumentModel _wordDocument;
    protected ElementRangeSink _document;
    /**
     * Non-null from construction until finishLayout or dispose. isDetached only tests this field.
     */
    protected TableLayoutBase _wrapper;
    protected LayoutNode _documentBox;
    
    public DocumentBoxMaster(DocumentModel wordDocument, ElementRangeSink document,
            TableLayoutBase wrapper)
    {
        _wordDocument = wordDocument;
        _document = document;
        _wrapper = wrapper;
        // Registers this master with the wrapper before the root node exists.
        _wrapper.attachView(this);
        
        _documentBox = new CompositeLayoutNode();
    }
    
    /**
     * Equal offsets, or a root of kind 0, give 0. Otherwise it finds the children holding start
     * and end. If both lie in one child, it recurses into that child with local offsets. If not,
     * it adds three parts: the first child below the leaf holding start, the gap between the first
     * child's bottom and the last child's top, and the last child's top down to the leaf holding
     * end. Example: first child at y 0 with height 20 and last child at y 50 give a gap of 30.
     */
    protected static int computeRangeHeight(int start,
                                            int end,
                                            LayoutNode documentBox)
    {
        int result;
        if(start == end || documentBox.getKind() == 0)
        {
            result = 0;
        }
        else
        {
            // Try to avoid multiple lookups
            LayoutNode firstBox;
            LayoutNode lastBox;
            int firstOffset;
            int lastOffset;
            int firstYBase = 0;
            int lastYBase = 0;
            // The lock covers only the iterator reads. The recursion and computeHeightFrom run
            // after it is released and lock each node themselves.
            synchronized(documentBox)
            {
                NodeIterator firstIt = documentBox.cursorAt(start);
                NodeIterator lastIt = documentBox.cursorAt(end);
                assert(firstIt.hasNext());
                firstBox = firstIt.next();
                if(lastIt.hasNext())
                {
                    lastBox = lastIt.next();
                }
                else
                {
                    // An end past the last child leaves lastBox null. The result is then the first
                    // part plus the gap up to lastIt's y offset.
                    lastBox = null;
                }
                // The offsets are made local to each found child, so deeper calls can use them
                // directly.
                firstOffset = start - firstIt.getOffset();
                lastOffset = end - lastIt.getOffset();
                if(firstBox != lastBox)
                {
                    firstYBase = firstIt.getYOffset() + firstBox.height();
                    lastYBase = lastIt.getYOffset();
                }
            }
            if(firstBox == lastBox)
            {
                result = computeRangeHeight(firstOffset, lastOffset, firstBox);
            }
            else
            {
                result = computeHeightFrom(firstOffset, firstBox, false)
                    + (lastYBase - firstYBase);
                if(lastBox != null)
                {
                    result += computeHeightFrom(lastOffset, lastBox, true);
                }
            }
        }
        return result;
    }
    
    /**
     * Descends from parent through the child holding offset until cursorAt yields no child. With
     * fromStart it adds each child's y offset, giving the distance from parent's top to the top of
     * the leaf. Without it, it adds the space below each child and finally the leaf's own height,
     * giving the distance from the leaf's top to parent's bottom. Example without fromStart:
     * parent height 100 and child at y 30 with height 40 add 30, then the walk descends.
     */
    protected static int computeHeightFrom(int offset, LayoutNode parent, boolean fromStart)
    {
        int result = 0;
        while(true)
        {
            // Only the node being read is locked, one level at a time.
            synchronized(parent)
            {
                NodeIterator it = parent.cursorAt(offset);
                if(it != null && it.hasNext())
                {
                    LayoutNode child = it.next();
                    offset -= it.getOffset();
                    if(fromStart)
                    {
                        result += it.getYOffset();
                    }
                    else
                    {
                        result += parent.height() - it.getYOffset() - child.height();
                    }
                    // Descend into the child at the offset.
                    parent = child;
                    continue;
                }
                if(!fromStart)
                {
                    result += parent.height();
                }
                return result;
            }
        }
    }
    
    /**
     * The length is read only after filling and numbering, so the layout loop in finishLayout sees
     * the complete tree.
     */
    private void buildBoxTree()
    {
        BoxFiller boxFiller = new BoxFiller();
        int documentLength = _document.getLength();
        boxFiller.reset(this, 0, documentLength);
        new NumberingUpdater().refreshNumbering(this, 0, documentLength);
        _documentLengthInTree = _documentBox.length();
    }

    /**
     * @return Number of characters that were skipped over while moving the given
     * number of pixels. Can be positive or negative.
     */
    public int moveByOffset(int start, int amount,
                            IntRef wrappedRemainder)
    throws NotValidBoxException
    {
        // An amount of zero goes to searchForward. A negative amount is passed to searchBackward
        // as its magnitude.
        return amount >= 0 ?
            searchForward(start, amount, wrappedRemainder) :
            searchBackward(start, -amount, wrappedRemainder);
    }

    public int findPosition(BoxValueMap startOffsets, int boxOffset, int xOffset,
            int yOffset, IntRef remaining) throws NotValidBoxException
    {
        // Same lookup as findPositionDetailed, without returning row top or row height.
        return findPositionDetailed(startOffsets, boxOffset, xOffset, yOffset, remaining, null, null);
    }

    /**
     * Maps a point given relative to the box at boxOffset to a document offset. It collapses the
     * path at the table nearest the root, then walks siblings from there. Nodes lying wholly above
     * y are skipped. A kind-2 node is cast to TableLayout and entered through the row at y and the
     * cell at x. Any other node resolves x and y through seek. remaining receives leftover y when
     * the point lies beyond the content reached. Non-null rowTop and rowHeight receive the row's
     * top and height.
     */
    public int findPositionDetailed(BoxValueMap startOffsets, int boxOffset, int xOffset,
            int yOffset, IntRef remaining, IntRef rowTop, IntRef rowHeight)
        throws NotValidBoxException
    {
        IntRef localOffset = new IntRef(); 
        List<NodeIterator> path = getBoxPath(boxOffset, localOffset);
        remaining._value = 0;
        // boxOffset becomes the document start of the leaf holding the offset.
        boxOffset -= localOffset._value;
        /// Find furthest Layout Table node, if any
        IntRef rowRef = new IntRef(); 
        int pathYOffset = collapsePath(path, localOffset, rowRef);
        // After collapsing, result is the document start of the node that the last kept iterator
        // points at, where the walk begins.
        int result = boxOffset - localOffset._value;
        int rowToUse = rowRef._value;
              
        // y is now measured from the top of that node.
        int y = yOffset + pathYOffset;
        boolean cellXTransformed = false; // once cell X offset has been figured out there's no need to transform to cell coordinates
        NodeIterator it = path.get(path.size() - 1);
        
        LayoutNode layout = null;
        int layoutHeight = 0; // Pre-collapse height of node
        
        while (it.hasNext())
        {
            layout = it.peek();
            layoutHeight = layout.height();
                // Only a valid value when within a table - determines which row we are in
                if (rowToUse >= 0 && layout.getKind() == 2)
                {
                    // When a row came from collapsePath, a table counts only its height from that
                    // row down, so rows above the start are not crossed.
                    layoutHeight = ((TableLayout)layout).getRemainingHeightFrom(rowToUse);
                        
                }                 
            // Example: y 30 and a node 20 high skip the node, add its length and leave y at 10 for
            // the next sibling.
            if(y >= layoutHeight)
            {
                result += layout.length();
                it.next(); // consume.
                y -= layoutHeight;
            }
            else
            {
                if (layout.getKind() == 2)
                {
                    if(!cellXTransformed)
                    {
                        // The start offset is added only once per call, at the first table
                        // entered.
                        xOffset += startOffsets.getOffset(layout);
                        cellXTransformed = true;
                    }
                    if (rowToUse <= 0)
                    {
                        rowToUse = 0;
                    }
                    TableLayout table = (TableLayout)layout;
                    // Find the row at the given height.
                    int row = table.findRowAtHeight(rowToUse, y);
                    xOffset -= table.getAvailableWidth();
                    // createPositionAt picks the cell at x in the row and writes into rowRef a
                    // value that is then taken off x.
                    it = table.createPositionAt(row, xOffset,
                             rowRef);
                        
                    // Now who do we consider to be the 'owner' of this row?
                    row = table.getRowOfPosition((TableLayout.PositionIterator)it);

                    result += it.getOffset();                        

                    xOffset -= rowRef._value;
                    layout = it.peek();                    
                    if(rowTop != null)
                    {
                        // The row top is given in the caller's coordinates: yOffset minus how far
                        // y lies below the row's top.
                        rowTop._value = yOffset - (y - table.getRowTop(row));
                    }
                    if(rowHeight != null)
                    {
                        assert(layout instanceof TableCell);
                        TableCell cell = (TableCell)layout;
                        // For a spanning cell, the heights of every row from the cell's first row
                        // to its last are summed.
                        if(cell.hasCellSpan()) // spanning several rows
                        {
                            int from = table.getRowOfCell(table.getCell(cell.getCellStart()));
                            int to = table.getRowOfCell(table.getCell(cell.getCellEnd()));
                            rowHeight._value = 0;
                            for(int i = from; i <= to; i++)
                                rowHeight._value += table.getRowHeight(i);
                        }
                        else // one row
                            rowHeight._value = table.getRowHeight(row);
                    }
                    int leftPadding = ((TableCell)layout).getLeftPadding();
                    // Margin and left padding are removed from x and the height of earlier rows
                    // from y. The walk then goes on inside the cell from its start, with rowToUse
                    // -1 so nested tables count their full height.
                    xOffset -= (((TableCell)layout).getLeftMargin() + leftPadding);
                    y -= table.getHeightBeforeRow(row);
                    it = layout.cursorAt(0);
                    rowToUse = -1;
                }
                else
                {
                    cellXTransformed = true;
                    it = layout.seek(xOffset, y);
                    // seek found no child, so the point lies beyond this node's content. The
                    // leftover y goes back through remaining.
                    if (it == null || !it.hasNext())
                    {
                        remaining._value = y;
                        return result;
                    }
                    else
                    {
                        result += it.getOffset();
                        y -= it.getYOffset();
                    }
                }
                
            }
        }
        
        // Gone past the last node: report what is left below its bottom.
        result -= layout.length();
        // The loop ran past its last sibling, which it had consumed. Taking back that node's
        // length gives its start, and remaining becomes y measured from its top. Example: a last
        // node 20 high with y left at 5 gives 25.
        remaining._value = layoutHeight + y;
        return result;
    }

    /**
     * Removes the iterators below the innermost table from the path, collecting
     * their offsets into collapsedRemainder and the row found into rowToUse.
     * @return  The y offset of the removed part of the path.
     */
    protected int collapsePath(List<NodeIterator> path, IntRef collapsedRemainder, IntRef rowToUse)
    throws NotValidBoxException
    {
        // Find furthest Layout Table node, if any
        int lastTable = -1;
        // Both outputs are reset, so a path with no table gives 0 and -1.
        collapsedRemainder._value = 0; 
        rowToUse._value = -1;
        int n = path.size();      
        // Scanning from leaf to root, lastTable ends as the lowest index whose node is kind 2, the
        // one nearest the root. Any level already at its end throws.
        for(int i = n - 1; i >= 0; i--)
        {
            NodeIterator iter = path.get(i);
            if(iter.hasNext())
            {
                lastTable = iter.peek().getKind() == 2 ? i
                    : lastTable;
            }
            else
            {
                throw new NotValidBoxException("Path points to nowhere");
            }
        }
        
        int pathYOffset = 0;
        int tableYOffset = 0;
        if(lastTable >= 0)
        {
            for(int i = n - 1; i > lastTable; i--)
            {
                NodeIterator iter = path.get(i);
                
                LayoutNode layout = iter.peek();
                
                collapsedRemainder._value += iter.getOffset();              
                
                // Kind-3 levels sit below a TableLayout. Each one's height above the position is
                // held back and added only when a further kind-3 level nearer the root is met. The
                // height held for the last one is dropped, because findPositionDetailed measures
                // from that table's row through getRemainingHeightFrom. rowToUse ends as that row.
                if(layout.getKind() == 3)
                {
                    TableLayout t = (TableLayout)path.get(i - 1).peek();
                    rowToUse._value = t.getRowOfPosition((TableLayout.PositionIterator)iter);
                    int heightBefore = t.getHeightAbove((TableLayout.PositionIterator)iter);
                    pathYOffset += tableYOffset;
                    tableYOffset = heightBefore;
                }
                else
                {
                    pathYOffset += iter.getYOffset();
                }
                // Removing at i is safe because i only decreases.
                path.remove(i);          
            }
        }    
        return pathYOffset;
    }
    
    public DocumentModel getWordDocument()
    {
        return _wordDocument;
    }
    
    public ElementRangeSink getDocument()
    {
        return _document;
    }
    
    public void dispose()
    {
        _documentLengthInTree = 0;
        _documentBox.free();
        _wordDocument = null;
        _document = null;
        _wrapper = null;
        _documentBox = null;
    }
    
    public Object getBoxMaster()
    {
        return this;
    }
    
    /**
     * Runs once: _wrapper is nulled afterwards, so later calls do nothing. Each createBox call
     * starts at i, and the box it returns ends where the next call starts. The loop stops once the
     * end reaches the tree length.
     */
    public void finishLayout()
    {
        if(_wrapper != null)
        {
            // Build the box tree and the numbering, then lay out the whole document.
            buildBoxTree();
            
            int i = 0;
            while(i < _documentLengthInTree)
            {
                i = _wrapper.createBox(i, i, _documentLengthInTree,
                        Integer.MAX_VALUE, _documentLengthInTree, false, false).getEnd();
            }
            
            _wrapper = null;
        }
    }

    /**
     * Where the layout goes on from and the height of the screen, a hint for a layout that runs
     * in the background (DocumentBoxesModel). This master lays the whole document out at once in
     * finishLayout, so the hint only moves its layout on when it is not done yet.
     */
    public void setWrappingPosition(int position, int screenHeight)
    {
        finishLayout();
    }

    public int getDocumentHeight()
    {
        return _documentBox.height();
    }
    
    public int getDocumentLength()
    {
        return _documentLengthInTree;
    }
    
    public LayoutNode getDocumentBox()
    {
        return _documentBox;
    }
    
    /**
     * Moves down yOffset pixels from the node holding boxOffset. The first child read is that node
     * itself, so yOffset counts from its top. Siblings are stepped over until one is taller than
     * what remains. A plain node ends the search. A TableLayout is entered at the cell at that
     * height. When a cell's children run out, advancePosition moves to a later cell, or else the
     * search leaves past the table and continues among its siblings.
     */
    protected int searchForward(int boxOffset, int yOffset,
        IntRef wrappedRemainder)
    throws NotValidBoxException
    {
        IntRef remainder1 = new IntRef();

        List<NodeIterator> path = getBoxPath(boxOffset, remainder1);
        // boxOffset becomes the start of the starting leaf.
        boxOffset -= remainder1._value;
        ListIterator<NodeIterator> pathIt = path.listIterator(path.size());

        NodeIterator it = pathIt.previous();
        LayoutNode cur = this._documentBox;

        NodeIterator parent = null;
        if(pathIt.hasPrevious())
        {
            parent = pathIt.previous();
            // next() moves parent past cur. That is why parent.previous() is needed before
            // advancePosition.
            cur = parent.next();
        }
            
        // Extra height between the last child of a table cell and the
        // bottom of its row. Non-zero only when the parent box is a table cell.
        int deltaToParentEnd = 0;
        // When starting inside a table cell, the cell's last child is stretched to the row's
        // minimum height. Example: a row minimum of 60 and a cell height of 40 give a delta of 20.
        // previous() afterwards undoes the next() used to read the table.
        if(cur instanceof TableCell &&
            pathIt.hasPrevious() &&
            path.indexOf(parent) - 1 >= 0)
        {
            NodeIterator parentIt = path.get(path.indexOf(parent) - 1);
            LayoutNode parentBox = parentIt.next();
            if(parentBox instanceof TableLayout)
            {
                deltaToParentEnd =
                    ((TableLayout)parentBox).
                        getRowMinHeight(((TableLayout)parentBox).
                            getRowOfCell((TableCell)cur));
            }
            parentIt.previous();
            // Normalise the seek offset to the cell's origin.
            if(cur.height() < deltaToParentEnd)
            {
                deltaToParentEnd -= cur.height();
            }
        }


        LayoutNode nextCur;
        for(; cur != null; cur = nextCur)
        {
            assert(cur instanceof CompositeLayoutNode);

            // Iterate over the current parent's boxes.
            while(it.hasNext())
            {
                LayoutNode child = it.next();
                
                int childHeight = child.height();
                // The last child reaches down to the bottom of its parent.
                if(!it.hasNext())
                {
                    try
                    {
                        // The last child reaches to its parent's bottom. If iteration fails, the
                        // child keeps its own height.
                        childHeight = cur.height() - it.getYOffset();
                    }
                    catch(ConcurrentModificationException e)
                    { }
                }
                boolean finalLine = !it.hasNext()?true:false;
                // Example: y 45, childHeight 30 and delta 20 stop here because 45 < 50.
                if(yOffset < (finalLine ? deltaToParentEnd : 0 )  + childHeight)
                {
                    if(!(child instanceof TableLayout))
                    {
                        // Must be either some point from a table cell
                        // or an entire paragraph layout.
                        assert(child instanceof SimpleLayoutNode);
                        if(wrappedRemainder != null)
                            wrappedRemainder._value = yOffset;
                        // boxOffset is the start of the node found, and wrappedRemainder gets y
                        // within it.
                        return boxOffset;
                    }
                    // Enter the table cell at the given height.
                    TableLayout table = (TableLayout)child;
                    
                    // y becomes relative to the chosen cell's first child, and boxOffset moves to
                    // the cell's start. The delta is how far the cell's slot in the table reaches
                    // below its content.
                    NodeIterator row = table.getPositionAtY(yOffset);
                    cur = row.next();
                    int cellY = yOffset - row.getYOffset();
                    boxOffset += row.getOffset();
                    it = cur.cursorAt(0);                    
                    yOffset = cellY - it.getYOffset();
                    
                    deltaToParentEnd = table.getCellHeight((TableCell)cur) - cur.height();
                }
                else
                {
                    boxOffset += child.length();
                    yOffset -= childHeight;
                }
            }
            
            // No parent means the root's siblings ran out, so the move passes the document's end.
            if(parent == null)
            {
                // yOffset > total box height.
                throw new NotValidBoxException("y offset is too large");
            }
            NodeIterator tableIt;
            LayoutNode tableNode;
            if(pathIt.hasPrevious())
            {
                // This is the 'parent' iterator of the table iterator
                tableIt = pathIt.previous();
                tableNode = tableIt.next();
            }
            else
            {
                tableNode = cur;
                tableIt = parent;
            }
            assert(tableNode instanceof TableLayout);
            TableLayout table = (TableLayout)tableNode;
            remainder1._value = yOffset;
            // the table position we were following
            parent.previous();
            // Advance the iterator
            NodeIterator tableLoc =
                table.advancePosition(
                    (TableLayout.PositionIterator)parent,
                    remainder1);
            
            // Null means no later cell holds the leftover y. y drops by the table's height below
            // the position and boxOffset jumps past the table. The search resumes with tableIt,
            // which next() left just after the table.
            if(tableLoc == null)
            {
                // Still remaining offset is beyond the table
                yOffset -= table.getRemainingHeight(
                    (TableLayout.PositionIterator)parent);
                // Advance the offset to just beyond the table
                boxOffset += table.length() - parent.getOffset() - cur.length();
                if(pathIt.hasPrevious())
                {
                    NodeIterator outerIt = pathIt.previous();
                    nextCur = outerIt.next();
                    deltaToParentEnd = 0;
                    it = tableIt;
                    tableIt = outerIt;
                }
                else
                {
                    nextCur = _documentBox;
                    deltaToParentEnd = 0;
                    it = tableIt;
                }
            }
            else
            {
                // the position is inside the next table cell.
                int cellY = remainder1._value;
                nextCur = tableLoc.next();
                // boxOffset sits at the end of the finished cell. Taking off that cell's length
                // and offset gives the table start, and adding tableLoc's offset gives the new
                // cell's start.
                boxOffset += tableLoc.getOffset() - parent.getOffset() - cur.length();
                it = nextCur.cursorAt(0);
                yOffset = cellY - it.getYOffset();
                deltaToParentEnd = table.getRowMinHeight(table.getRowOfCell((TableCell)nextCur));
                // Normalise the seek offset to the cell's origin.
                if(nextCur.height() < deltaToParentEnd)
                {
                    deltaToParentEnd -= nextCur.height();
                }
            }
            // The level enclosing the table becomes parent for the next round.
            parent = tableIt;
        }
        // Reached only when nextCur is null.
        throw new NotValidBoxException("y offset is too large");
    }
    
    /**
     * Mirrors searchForward going up: previous() first returns the node before the starting leaf,
     * so yOffset counts upward from the leaf's top. It returns the start of the node found, and
     * wrappedRemainder receives the leftover y negated. Tables are entered from their bottom and
     * cells are left through advancePosition given the negated remainder.
     */
    protected int searchBackward(int boxOffset, int yOffset,
        IntRef wrappedRemainder)
    throws NotValidBoxException
    {
        IntRef remainder1 = new IntRef(); 
        List<NodeIterator> path = getBoxPath(boxOffset, remainder1);
        boxOffset -= remainder1._value;
        ListIterator<NodeIterator> pathIt = path.listIterator(path.size());

        NodeIterator it = pathIt.previous();
        LayoutNode cur = _documentBox;

        NodeIterator parent = null;
        if(pathIt.hasPrevious())
        {
            parent = pathIt.previous();
            cur = parent.next();
        }
            
        
        while(cur != null)
        {
            assert(cur instanceof CompositeLayoutNode);

            // Iterate over the current parent's boxes.
            while(it.hasPrevious())
            {
                LayoutNode child = it.previous();
                
                int childHeight = child.height();
                
                if(yOffset < childHeight)
                {
                    if(!(child instanceof TableLayout))
                    {
                        // Must be either some point from a table cell
                        // or an entire paragraph layout.
                        assert(child instanceof SimpleLayoutNode);
                        if(wrappedRemainder != null)
                                wrappedRemainder._value = -yOffset;
                        return boxOffset - child.length();
                    }
                    // Enter the table cell at the given height from its bottom.
                    int total = child.length();
                    NodeIterator row = ((TableLayout)child).getPositionAtY(childHeight - yOffset);
                    LayoutNode cell = row.next();
                    // y becomes the distance above the cell's bottom and boxOffset the cell's end.
                    // Example: table height 100 and yOffset 30 pick the cell at y 70. For a cell
                    // at 50 with height 40, yOffset becomes 30 - 10 = 20.
                    yOffset -= childHeight - row.getYOffset() - cell.height();
                    boxOffset -= total - row.getOffset() - cell.length();
                    it = cell.cursorAt(cell.length());
                }
                else
                {
                    yOffset -= childHeight;
                    boxOffset -= child.length();
                }
            }
            
            if(parent == null)
            {
                // yOffset > total box height.
                throw new NotValidBoxException("y offset is too large");
            }
            if(pathIt.hasPrevious())
            {
                it = pathIt.previous();
                cur = it.next();
            }
            else
            {
                it = parent;
            }
            assert(cur instanceof TableLayout);
            TableLayout table = (TableLayout)cur;
            remainder1._value = -yOffset;
            // the table position we were following
            parent.previous();
            NodeIterator tableLoc = table.advancePosition(
                (TableLayout.PositionIterator)parent,
                remainder1);
            if(tableLoc == null)
            {
                yOffset -= table.getHeightAbove(
                    (TableLayout.PositionIterator)parent);
                
                // boxOffset sits at the finished cell's start, so taking off the cell's offset
                // gives the table's start. y drops by the height above the position.
                boxOffset -= parent.getOffset();

                // Step back before the table so it is not crossed again.
                it.previous();
                if(pathIt.hasPrevious())
                {
                    parent = pathIt.previous();
                    
                    cur = parent.next();
                }
                else
                {
                    // The table is a child of the document body; go on searching there.
                    parent = null;
                    cur = _documentBox;
                }
            }
            else
            {
                // Advance to the previous cell in the table
                yOffset = -remainder1._value;
                cur = tableLoc.next();

                // From the old cell's start, taking off its offset and adding the new cell's
                // offset and length gives the new cell's end. The walk then continues from that
                // end.
                boxOffset += tableLoc.getOffset() + cur.length() - parent.getOffset(); 
                
                // Set the iterator position to the end of the new cell
                NodeIterator cellIt = cur.cursorAt(cur.length());
                parent = it;
                it = cellIt;
            }
        }
        throw new NotValidBoxException("y offset is too large");
    }


    /**
     * Returns the height of the range trying to minimize the number of box
     * traversals it has to make.
     */
    public int getRangeHeight(int docFrom, int docTo)
    {
        assert(docTo >= docFrom);
        // A disposed master reports 0.
        return _documentBox == null ?
                0 : computeRangeHeight(docFrom, docTo, _documentBox);
    }
        
    public boolean isDetached(int docFrom, int docTo)
    {
       // The range is not used. The result is true once finishLayout has run or after dispose.
       return _wrapper == null;
    }
    
    /**
     * Does nothing here. NumberingUpdater calls it for each range whose numbering changed.
     */
    void onRangeChanged(int start, int length)
    {
    }
    
    /**
     * @return the iterators leading from the document box down to the given offset
     */
    public List<NodeIterator> getBoxPath(int offset,
                                         IntRef remainder)
    {
        // Each iterator is left pointing before its child, so peek returns that child. The offset
        // is made local at every level. Example: offset 120, a child at 100 and a grandchild at 15
        // give two iterators and a remainder of 5. A null root gives an empty list and the
        // unchanged offset.
        List<NodeIterator> result = new ArrayList<NodeIterator>();
        if(_documentBox != null)
        {
            LayoutNode cur = _documentBox;
            
            NodeIterator it;
            while((it = cur.cursorAt(offset)) != null
                && it.hasNext())
            {
                result.add(it);
                cur = it.next();
                // Return the iterator to its previous state.
                it.previous();                
                offset -= it.getOffset();
            }
        }
        if(remainder != null)
        {
            remainder._value = offset;
        }
        return result;
    }
    
    public LayoutNode getBoxAt(int offset)
    {
        LayoutNode result = null;
        if(_documentBox != null)
        {
            // Looks only one level below the root. It returns null when the offset lies past the
            // last child.
            NodeIterator it = _documentBox.cursorAt(offset);
            if(it != null && it.hasNext())
            {
                result = it.peek();
            }
        }
        return result;
    }
}
