/*
 * Lays out a table as one flat vector of cells grouped into rows. rows[r] lists the cell indices
 * of row r in order, and each row follows the one before it in cell order, so a binary search over
 * row starts locates the row of any cell. Per-row arrays hold heights, minimum heights and margin
 * widths, along with cached widths and text lengths that are rebuilt on demand. Cells merged
 * vertically share a MergeGroup, and width, height and hit-testing code measures them through the
 * group's first cell. Cells arrive through insertCell at currentIndex, where splitRowAtCurrent and
 * the appendable flag decide whether the next cell starts a row; applyCellProperties then links
 * merges from the document, while PositionIterator and Range walk the cells with running text
 * offsets.
 */
package com.fenlerel.office.word.view.layout;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.lang.reflect.Array;
import java.util.ListIterator;
import java.util.Vector;

public class TableLayout
  extends LayoutNode
{
  /**
   * Widest row width, or -1 until width() computes it; invalidateRowWidth sets it back to -1 so
   * the next width() call rescans every row.
   */
  private int cachedWidth = -1;
  BorderProperty borderBottom;
  BorderProperty borderLeft;
  BorderProperty borderRight;
  BorderProperty borderTop;
  protected int leftMargin = 0;
  protected int rightMargin = 0;
  /**
   * -1 means unset; both insertCell and clear reset it to -1.
   */
  protected int anchorIndex = -1;
  public int rowCount = 0;
  /**
   * Floors for computeRowHeight: a row is never computed shorter than its entry here.
   */
  public int[] rowMinHeights = null;
  int[] rowMarginWidths = null;
  /**
   * Height of each row as set by computeRowHeight; every vertical search and sum in this class
   * adds these entries in row order.
   */
  private int[] rowHeights = null;
  /**
   * Cached sum of cell widths per row; getRowWidth recomputes only when an entry is exactly -1, so
   * a stored 0 is returned as it is.
   */
  private int[] rowWidths = null;
  /**
   * Cached text length per row; getRowLength recomputes any entry of zero or less, so an empty row
   * is rescanned on every call.
   */
  private int[] rowLengths = null;
  // cell indices of every row
  public int[][] rows = (int[][])null;
  /**
   * Null until addMergeGroup makes the first group; notifyMergeGroups shifts the indices of every
   * group whenever a cell is inserted.
   */
  protected Vector<MergeGroup> mergeGroups = null;
  /**
   * A cell's position in this vector is its index throughout the class, and insertCell and the
   * iterator keep each cell's rowSpan field equal to that position.
   */
  protected Vector<TableCell> cells = null;
  /**
   * Reallocated with one slot per cell on every insert.
   */
  public int[] cellCache = null;
  /**
   * Total text length of all cells, -1 until length() computes it; PositionIterator adjusts it by
   * deltas instead of recomputing it.
   */
  protected int textLengthCache = -1;
  /**
   * Insertion point for insertCell, advanced by one after each insert so that successive inserts
   * land in order.
   */
  protected int currentIndex = 0;
  /**
   * When true, the next insertCell starts a new row; every insert clears it, and splitRowAtCurrent
   * sets it when the insertion point is at the end of a row.
   */
  protected boolean appendable = true;
  
  /**
   * For a plain cell, returns its row's height. For a merged cell, sums every row from the cell's
   * own row through the row of the index getCellEnd gives, so a cell merged over rows of heights
   * 30 and 20 gets 50.
   */
  private int spanHeight(int cellIndex, TableCell cell)
  {
    int height = 0;
    if (!cell.hasCellSpan()) {
      height = getRowHeight(getRowIndex(cellIndex));
    } else {
      // rowSpan holds the cell's own index in cells, so this is the row of the cell itself.
      int row = getRowIndex(cell.rowSpan);
      int lastRow = getRowIndex(cell.getCellEnd());
      do {
        height += getRowHeight(row);
      } while (++row <= lastRow);
    }
    return height;
  }
  
  /**
   * Called before a cell is inserted at index, so that every stored group index at or past it
   * moves by delta and still names the same cell after the vector shifts.
   */
  private void notifyMergeGroups(int index, int delta)
  {
    if (this.mergeGroups != null)
    {
      int count = this.mergeGroups.size();
      for (int i = 0; i < count; i++) {
        this.mergeGroups.get(i).shiftIndices(index, delta);
      }
    }
  }
  
  /**
   * Picks the cell of a row that reaches below y, with y measured from the row top. A merged cell
   * is measured by its first cell's height less the heights of the rows above this one, and
   * reports its first index. The first cell taller than y wins; otherwise the tallest one seen
   * wins, and the earlier cell wins a tie. Example: heights 10, 30 and 20 with y 40 give no winner
   * by height, so the second cell returns as the tallest. Returns -1 only when no cell has
   * positive height.
   */
  private int findCellAtHeight(int row, int y)
  {
    int maxHeight = 0;
    int found = -1;
    int start = this.rows[row][0];
    // The last row runs to the end of cells; every other row ends where the next row starts.
    int end = row < this.rowCount - 1 ? this.rows[(row + 1)][0] : this.cells.size();
    for (int i = start; i < end; i++)
    {
      TableCell cell = this.cells.elementAt(i);
      int height;
      int candidate;
      if (cell.hasCellSpan())
      {
        candidate = cell.cellSpan.getFirstIndex();
        TableCell firstCell = this.cells.elementAt(candidate);
        int spanRow = getRowIndex(candidate);
        height = firstCell.height();
        while (spanRow < row) {
          height -= this.rowHeights[(spanRow++)];
        }
      }
      else
      {
        height = cell.height();
        candidate = i;
      }
      if (height > y) {
        return candidate;
      }
      // A cell no taller than the best so far leaves the earlier choice in place.
      if (height <= maxHeight) {
        candidate = found;
      }
      found = candidate;
      maxHeight = Math.max(maxHeight, height);
    }
    return found;
  }
  
  /**
   * Walks the row from the left, adding cell widths until the running right edge passes x. A
   * merged cell counts with the width of the cell at getCellStart and reports that index. Example:
   * widths 100, 50 and 80 with x 120 reach 150 at the second cell, so index 1 returns and cellLeft
   * gets 100. When x lies past the row, the last cell is returned with its own left edge.
   */
  private int findCellIndex(int row, int x, IntRef cellLeft)
  {
    int found = 0;
    TableCell cell = null;
    int index = this.rows[row][0];
    // The end of the row is one past its last listed index.
    int end = this.rows[row][(this.rows[row].length - 1)] + 1;
    int right = 0;
    while (index < end)
    {
      cell = this.cells.get(index);
      if (cell.hasCellSpan())
      {
        found = cell.getCellStart();
        if (found != index) {
          cell = this.cells.get(found);
        }
      }
      else
      {
        found = index;
      }
      right += cell.width();
      if (right > x) {
        break;
      }
      index++;
    }
    if (cellLeft != null) {
      cellLeft._value = (right - cell.width());
    }
    return found;
  }
  
  public int getRowCount()
  {
    return this.rowCount;
  }
  
  /**
   * Returns the cell at the same position within the row above or below, counting cells from the
   * row start rather than by x. Returns -1 at the top or bottom row, or when the other row has
   * fewer cells. Example: rows starting at 0 and 3 holding 3 and 2 cells; cell 2 looking down has
   * position 2, row 1 holds only 2 cells, so the result is -1.
   */
  public int getAdjacentCell(int cellIndex, boolean above)
  {
    int row = getRowIndex(cellIndex);
    
    int otherRow = row - 1;
    int result;
    if (above)
    {
      if (row <= 0) {
        return -1;
      }
    }
    else
    {
      if (row >= this.rowCount - 1) {
        return -1;
      }
      otherRow = row + 1;
    }
    int column = cellIndex - this.rows[row][0];
    if (this.rows[otherRow].length >= column + 1) {
      result = this.rows[otherRow][0] + column;
    } else {
      result = -1;
    }
    return result;
  }
  
  /**
   * Tests whether cellIndex lies in the block whose corners are first and last. Within one row
   * this is an index range. Across rows, the block spans the horizontal union of the two corners,
   * and a cell in a row between them counts when its extent overlaps that span. Example: corners
   * with left edges 100 and 50 and widths 50 and 80 span 50..150, so a cell at 140..200 counts and
   * one at 150..200 does not.
   */
  public boolean isWithinSpan(int first, int last, int cellIndex)
  {
    boolean within;
    if (first == last)
    {
      within = cellIndex == first;
    }
    else
    {
      int firstRow = getRowIndex(first);
      int lastRow = getRowIndex(last);
      int row = getRowIndex(cellIndex);
      if (row < firstRow) {
        within = false;
      } else if (row > lastRow) {
        within = false;
      } else if (firstRow == lastRow)
      {
        if (cellIndex < first) {
          within = false;
        } else {
          within = cellIndex <= last;
        }
      }
      else
      {
        int firstLeft = getWidthBefore(firstRow, first);
        int lastLeft = getWidthBefore(lastRow, last);
        
        int left = lastLeft < firstLeft ? lastLeft : firstLeft;
        int lastRight = lastLeft + this.cells.get(last).width();
        int firstRight = firstLeft + this.cells.get(first).width();
        int right = firstRight > lastRight ? firstRight : lastRight;
        int cellLeft = getWidthBefore(row, cellIndex);
        if (cellLeft >= right) {
          within = false;
        } else if (cellLeft + this.cells.get(cellIndex).width() <= left) {
          within = false;
        } else {
          within = true;
        }
      }
    }
    return within;
  }
  
  /**
   * Returns the grid height the cell occupies, meaning its row height or the sum of the merged
   * rows, not the height of its content.
   */
  public int getCellHeight(TableCell cell)
  {
    int cellIndex = getCellIndex(cell);
    return spanHeight(cellIndex, cell);
  }
  
  /**
   * The corners may come in either order; Range swaps them.
   */
  public Range createRange(TableCell first, TableCell last)
  {
    return new Range(getCellIndex(first), getCellIndex(last));
  }
  
  /**
   * Moves a position vertically by distance and returns the cell found there, rewriting distance
   * to the offset within the target row. Going down, the distance is counted from the bottom of
   * the current cell: remaining starts as the cell height plus distance, and whole rows from the
   * current row on are subtracted while they fit. Example: heights 40, 30 and 50, a cell of height
   * 40 in row 0 and distance 10; remaining 50 loses row 0 and drops to 10, row 1 is taller, so the
   * cell at height 10 of row 1 returns with distance 10. Returns null when the walk runs past the
   * last row.
   */
  public NodeIterator advancePosition(PositionIterator position, IntRef distance)
  {
    TableCell cell = (TableCell)position.peek();
    
    int row = getRowOfPosition(position);
    assert (-1 != row);
    int cellIndex;
    if (distance._value >= 0)
    {
      int cellHeight = cell.height();
      int remaining = cellHeight + distance._value;
      while (row < this.rowCount)
      {
        int rowHeight = this.rowHeights[row];
        if (rowHeight > remaining) {
          break;
        }
        row++;
        remaining -= rowHeight;
      }
      if (row == this.rowCount) {
        return null;
      }
      cellIndex = findCellAtHeight(row, remaining);
      // With asserts off, a failed lookup falls back to the first cell of the following row, or to
      // its merge's first cell.
      if (-1 == cellIndex)
      {
        assert (false);
        if (row == this.rowCount - 1) {
          return null;
        }
        cellIndex = this.rows[(row + 1)][0];
        
        TableCell nextCell = this.cells.get(cellIndex);
        if (nextCell.hasCellSpan()) {
          cellIndex = nextCell.cellSpan.getFirstIndex();
        }
      }
      distance._value = remaining;
      
      return new PositionIterator(cellIndex);
    }
    // moving upwards: walk the rows above the current one
    int rowHeight = -distance._value;
    // Going up, the distance is counted from the top of the current row, so the walk starts one
    // row above it.
    row--;
    int remaining = rowHeight;
    while (row >= 0)
    {
      rowHeight = this.rowHeights[row];
      if (rowHeight > remaining) {
        break;
      }
      row--;
      remaining -= rowHeight;
    }
    // Null when the walk has passed the first row.
    if ((row < 0) || (rowHeight <= remaining)) {
      return null;
    }
    // The height passed is measured from the target row's top. Example: heights 40, 30 and 50,
    // starting in row 2 with distance -50; row 1 uses 30 and leaves 20, row 0 is taller, so height
    // 40 - 20 = 20 is searched and distance becomes -20.
    cellIndex = findCellAtHeight(row, rowHeight - remaining);
    if (-1 == cellIndex)
    {
      assert (false);
      if (row == 0) {
        return null;
      }
      cellIndex = this.rows[(row - 1)][0];
      
      TableCell previousCell = this.cells.get(cellIndex);
      if (previousCell.hasCellSpan()) {
        cellIndex = previousCell.cellSpan.getFirstIndex();
      }
    }
    distance._value = (-remaining);
    
    return new PositionIterator(cellIndex);
  }
  
  /**
   * Sets firstIndex and lastIndex to the first and last cell of the position's row, then widens
   * them by whole rows until no merge group reaches outside. The scan repeats after each widening
   * because the added rows may hold further merges. Example: a merge that starts in row 0 and
   * reaches row 1, seen from row 1, lowers first to the first cell of row 0.
   */
  public void computeBounds(PositionIterator position, IntRef firstIndex, IntRef lastIndex)
  {
    int row = getRowOfPosition(position);
    int first = this.rows[row][0];
    int last = this.cells.size() - 1;
    if (row < this.rowCount - 1) {
      last = this.rows[(row + 1)][0] - 1;
    }
    // widen the bounds until no merged cell crosses them
    boolean changed = true;
    while (changed)
    {
      changed = false;
      
      int newFirst = first;
      while (first <= last)
      {
        TableCell cell = this.cells.elementAt(first);
        if (cell.hasCellSpan())
        {
          int spanFirst = cell.cellSpan.getFirstIndex();
          if (spanFirst < newFirst)
          {
            row = getRowIndex(spanFirst);
            newFirst = this.rows[row][0];
            changed = true;
          }
          int spanLast = cell.cellSpan.getLastIndex();
          if (spanLast > last)
          {
            row = getRowIndex(spanLast);
            if (row < this.rowCount - 1) {
              last = this.rows[(row + 1)][0] - 1;
            } else {
              last = this.cells.size() - 1;
            }
            changed = true;
          }
          if (changed) {
            break;
          }
        }
        first++;
      }
      // Each pass rescans from the start, which may have been lowered.
      first = newFirst;
    }
    firstIndex._value = first;
    lastIndex._value = last;
  }
  
  public boolean isFirstOfRow(PositionIterator position)
  {
    int index = position.index;
    int row = getRowIndex(index);
    return index == this.rows[row][0];
  }
  
  /**
   * The caller passes the row. The index is its last cell when it sits just before the next row's
   * start, or, in the last row, when it is at or past the final cell.
   */
  public boolean isLastOfRow(int row, PositionIterator position)
  {
    boolean last = false;
    int index = position.index;
    row++;
    if (row >= this.rowCount) {
      last = index >= this.cells.size() - 1;
    } else {
      last = index == this.rows[row][0] - 1;
    }
    return last;
  }
  
  /**
   * True when the cell lies in row 0, or, for a merged cell, when the index getCellStart gives
   * lies in row 0.
   */
  public boolean isFirstColumn(TableCell cell, int cellIndex)
  {
    int index = cell.hasCellSpan() ? cell.getCellStart() : cellIndex;
    return getRowIndex(index) == 0;
  }
  
  @Override
  public int getKind()
  {
    return 2;
  }
  
  /**
   * Null before any cell is inserted or after clear.
   */
  public NodeIterator getLastPosition()
  {
    if (this.cells == null) {
      return null;
    }
    int count = this.cells.size();
    return new PositionIterator(count - 1);
  }
  
  /**
   * Sums the length of every cell into textLengthCache, leaving 0 when there are no cells.
   */
  protected int computeLength()
  {
    this.textLengthCache = 0;
    if (this.cells == null) {
      return this.textLengthCache;
    }
    int count = this.cells.size();
    for (int i = 0; i < count; i++) {
      this.textLengthCache += this.cells.get(i).length();
    }
    return this.textLengthCache;
  }
  
  public int getAvailableWidth()
  {
    return this.rightMargin - this.leftMargin;
  }
  
  public int getAnchorIndex()
  {
    return this.anchorIndex;
  }
  
  public BorderProperty getBorderBottom()
  {
    return this.borderBottom;
  }
  
  public BorderProperty getBorderLeft()
  {
    return this.borderLeft;
  }
  
  public BorderProperty getBorderRight()
  {
    return this.borderRight;
  }
  
  public BorderProperty getBorderTop()
  {
    return this.borderTop;
  }
  
  public int getRowOfPosition(PositionIterator position)
  {
    return getRowIndex(position.index);
  }
  
  public int getRowOfCell(TableCell cell)
  {
    int cellIndex = getCellIndex(cell);
    return -1 != cellIndex ? getRowIndex(cellIndex) : -1;
  }
  
  /**
   * True when the cell, or for a merged cell the index getCellEnd gives, lies in the last row.
   */
  public boolean isLastColumn(TableCell cell, int cellIndex)
  {
    int index = cell.hasCellSpan() ? cell.getCellEnd() : cellIndex;
    return getRowIndex(index) == this.rowCount - 1;
  }
  
  /**
   * Reads each cell's properties from the document and links vertical merges. start walks the text
   * offset of each cell in turn: the document is asked for start..end before start moves past the
   * cell. A cell whose property 519 is 1 joins the merge group of the cell above it, and a value
   * of 0 starts a new group. The cell above is found by keeping, per column, the running sums of
   * widths (property 503 of type 2) and of property 501 (default 1), and matching the column above
   * that starts at the same sum.
   */
  public void applyCellProperties(int start, int end, ElementRangeSink document)
  {
    // Each array holds, per column, the sum before that column, for the previous row and the
    // current row. They are swapped after every row and sized for 64 columns.
    int[] previousWidths = new int[64];
    int[] previousSpans = new int[64];
    int[] currentWidths = new int[64];
    int[] currentSpans = new int[64];
    int row = 0;
    while (row < this.rows.length)
    {
      int spanSum = 0;
      int widthSum = 0;
      int widthColumn = 0;
      int spanColumn = 0;
      for (int column = 0; column < this.rows[row].length; column++)
      {
        int cellIndex = this.rows[row][column];
        TableCell cell = this.cells.get(cellIndex);
        ElementProperties properties = document.getTableProperties(start, end, ElementPropertiesType.cellProperties);
        
        start += cell.length();
        IntProperty mergeProperty = (IntProperty)properties.getProperty(519);
        if (mergeProperty != null) {
          // Only rows below the first can continue a merge.
          if ((mergeProperty.getValue() == 1) && (row > 0))
          {
            // continues the merge of the cell above
            int aboveColumn;
            // widthColumn, when not -1, is the column above whose start sum equals widthSum.
            // Failing that, the span sum is used, and failing both, the same column number.
            // Example: a row above with widths 100 and 100 has sums 0 and 100, so here a second
            // cell after a 100-wide first cell matches column 1.
            if (widthColumn != -1)
            {
              assert (previousWidths[widthColumn] == widthSum);
              aboveColumn = widthColumn;
            }
            else if (spanColumn != -1)
            {
              assert (previousSpans[spanColumn] == spanSum);
              aboveColumn = spanColumn;
            }
            else
            {
              aboveColumn = column;
            }
            if (aboveColumn < this.rows[(row - 1)].length)
            {
              int aboveIndex = this.rows[(row - 1)][aboveColumn];
              
              TableCell aboveCell = this.cells.get(aboveIndex);
              assert ((!cell.hasCellSpan()) || (cell.cellSpan == aboveCell.cellSpan));
              // A cell joins only when it has no group yet, and addIndex keeps the group's indices
              // sorted.
              if ((cell.cellSpan == null) && (aboveCell.cellSpan != null))
              {
                cell.cellSpan = aboveCell.cellSpan;
                cell.cellSpan.addIndex(cellIndex);
              }
            }
            else
            {
              assert (false);
            }
          }
          else if ((mergeProperty.getValue() == 0) && (cell.cellSpan == null))
          {
            // starts a new merge
            cell.cellSpan = addMergeGroup(cellIndex);
          }
        }
        // Records the start sum of this column for the next row to match against.
        currentWidths[column] = widthSum;
        if (widthSum >= 0)
        {
          WidthProperty widthProperty = (WidthProperty)properties.getProperty(503);
          // A width not of type 2 marks the width sums as unknown (-1) for the rest of the row;
          // the next row then sees -1 there and stops matching by width.
          if ((widthProperty != null) && (widthProperty.getType() == 2))
          {
            widthSum += widthProperty.getValue();
            // The match steps at most one column per cell, moving to the next column above once
            // the running sum passes the start of the current one.
            if ((widthColumn != -1) && (widthSum > previousWidths[widthColumn]))
            {
              widthColumn++;
              if (previousWidths[widthColumn] == -1) {
                widthColumn = -1;
              }
            }
          }
          else
          {
            widthSum = -1;
            widthColumn = -1;
          }
        }
        currentSpans[column] = spanSum;
        if (spanSum >= 0)
        {
          // Span sums follow the same stepping as the width sums, with each cell adding 1 when
          // property 501 is absent.
          spanSum += properties.getIntProperty(501, 1);
          if ((spanColumn != -1) && (spanSum > previousSpans[spanColumn]))
          {
            spanColumn++;
            if (previousSpans[spanColumn] == -1) {
              spanColumn = -1;
            }
          }
        }
      }
      row++;
      
      // The current row's sums become the previous row's sums, and the old arrays are reused for
      // the next row.
      int[] swap = previousSpans;
      previousSpans = currentSpans;
      currentSpans = swap;
      swap = previousWidths;
      previousWidths = currentWidths;
      currentWidths = swap;
    }
  }
  
  /**
   * False when no cell follows; otherwise applies isLastColumn to the cell at the position.
   */
  public boolean isLastColumnPosition(PositionIterator position)
  {
    if (!position.hasNext()) {
      return false;
    }
    int index = position.index;
    return isLastColumn((TableCell)position.peek(), index);
  }
  
  /**
   * insertCell and the iterator keep rowSpan equal to the cell's index, so the lookup takes
   * constant time; the assert checks that.
   */
  public int getCellIndex(TableCell cell)
  {
    assert (this.cells.get(cell.rowSpan) == cell);
    return cell.rowSpan;
  }
  
  /**
   * Null moves the insertion point back to the start of the table.
   */
  public void setCurrentIndex(PositionIterator position)
  {
    if (position == null) {
      this.currentIndex = 0;
    } else {
      this.currentIndex = position.index;
    }
  }
  
  /**
   * Drops the cells and merge groups and resets anchorIndex; the row arrays and rowCount are left
   * as they are.
   */
  @Override
  protected void clear()
  {
    if (this.mergeGroups != null)
    {
      this.mergeGroups.clear();
      this.mergeGroups = null;
    }
    if (this.cells != null)
    {
      this.cells.clear();
      this.cells = null;
    }
    this.cellCache = null;
    this.anchorIndex = -1;
  }
  
  /**
   * Sums the heights of the position's row and every row below it, then subtracts the cell's
   * height unless the cell is a merge continuation, that is, not the group's first index.
   */
  public int getRemainingHeight(PositionIterator position)
  {
    int row = getRowOfPosition(position);
    int height = 0;
    for (int i = row; i < this.rowCount; i++) {
      height += this.rowHeights[i];
    }
    TableCell cell = (TableCell)position.peek();
    if (!cell.hasCellSpan() || position.index == cell.cellSpan.getFirstIndex()) {
      height -= cell.height();
    }
    return height;
  }
  
  public NodeIterator createPositionAt(int row, int x, IntRef cellLeft)
  {
    int cellIndex = findCellIndex(row, x, cellLeft);
    
    return new PositionIterator(cellIndex);
  }
  
  /**
   * Inserts cell at currentIndex and then advances currentIndex. The first call builds a single
   * row holding that one cell. After that, appendable decides: when true, a new one-cell row is
   * inserted after the row of the previous cell; when false, the row holding currentIndex grows by
   * one. Merge groups are shifted before the vector insert so their indices still name the same
   * cells, and the cell's rowSpan is set to its index.
   */
  public void insertCell(TableCell cell)
  {
    boolean inserted = false;
    assert (-1 != this.currentIndex);
    
    this.anchorIndex = -1;
    if (this.rows == null)
    {
      // first cell: one row holding one cell
      assert (this.currentIndex == 0);
      // Array.newInstance with dimensions 1 and 1 builds a 1x1 int grid.
      int[] dimensions = { 1, 1 };
      
      this.rows = ((int[][])Array.newInstance(Integer.TYPE, dimensions));
      this.rowMinHeights = new int[1];
      this.rowMarginWidths = new int[1];
      this.rowHeights = new int[1];
      this.rowWidths = new int[1];
      this.rowLengths = new int[1];
      this.rowLengths[0] = -1;
      
      this.rowCount = 1;
      this.rows[0][0] = 0;
      this.cells = new Vector<>();
      this.cells.add(0, cell);
      this.cellCache = new int[1];
      this.cellCache[0] = 0;
      this.currentIndex += 1;
      this.appendable = false;
      cell.rowSpan = 0;
    }
    else
    {
      int row;
      if (this.appendable)
      {
        // the cell starts a new row
        row = 0;
        // At index 0 the new row goes first; otherwise it follows the row of the cell just before
        // the insertion point.
        if (this.currentIndex > 0) {
          row = getRowIndex(this.currentIndex - 1) + 1;
        }
        int[] newRow = new int[1];
        
        notifyMergeGroups(this.currentIndex, 1);
        this.cells.add(this.currentIndex, cell);
        newRow[0] = this.currentIndex;
        
        int[][] newRows = new int[this.rowCount + 1][];
        int[] newMinHeights = new int[this.rowCount + 1];
        int[] newMarginWidths = new int[this.rowCount + 1];
        int[] newHeights = new int[this.rowCount + 1];
        int[] newWidths = new int[this.rowCount + 1];
        int[] newLengths = new int[this.rowCount + 1];
        // Rows before the new one keep their slot, and rows from it on move down one; every cached
        // length is reset to -1.
        for (int i = 0; i < this.rowCount; i++) {
          if (i < row)
          {
            newRows[i] = this.rows[i];
            newHeights[i] = this.rowHeights[i];
            newMinHeights[i] = this.rowMinHeights[i];
            newMarginWidths[i] = this.rowMarginWidths[i];
            newWidths[i] = this.rowWidths[i];
            newLengths[i] = -1;
          }
          else if (i > row)
          {
            newRows[(i + 1)] = this.rows[i];
            newMinHeights[(i + 1)] = this.rowMinHeights[i];
            newMarginWidths[(i + 1)] = this.rowMarginWidths[i];
            newHeights[(i + 1)] = this.rowHeights[i];
            newWidths[(i + 1)] = this.rowWidths[i];
            newLengths[(i + 1)] = -1;
          }
          else
          {
            newRows[i] = newRow;
            newRows[(i + 1)] = this.rows[i];
            
            newLengths[i] = -1;
          }
        }
        // Appending after the last row never reaches the loop's equal case, so the new row is
        // placed here.
        if (row == this.rowCount) {
          newRows[row] = newRow;
        }
        this.rowCount += 1;
        
        this.rows = newRows;
        this.rowHeights = newHeights;
        this.rowMinHeights = newMinHeights;
        this.rowMarginWidths = newMarginWidths;
        this.rowWidths = newWidths;
        this.rowLengths = newLengths;
        
        cell.rowSpan = this.currentIndex;
        this.currentIndex += 1;
        this.appendable = false;
        this.cellCache = new int[this.cells.size()];
      }
      else
      {
        // the cell is added to the current row
        row = this.currentIndex > 0 ? getRowIndex(this.currentIndex) : 0;
        
        // The row used is the last one starting at or before currentIndex, so an insertion point
        // just past a row's end joins that row.
        notifyMergeGroups(this.currentIndex, 1);
        this.cells.add(this.currentIndex, cell);
        
        // The row is rebuilt one entry longer: indices below currentIndex stay, currentIndex takes
        // its place, and later indices shift up by one. Example: [3,4,5] with currentIndex 4
        // becomes [3,4,5,6]; with currentIndex 6 nothing matches, so 6 is appended, also giving
        // [3,4,5,6].
        int length = this.rows[row].length;
        int[] rowCells = new int[length + 1];
        for (int i = 0; i < length; i++) {
          if (this.rows[row][i] < this.currentIndex)
          {
            rowCells[i] = this.rows[row][i];
          }
          else if (this.rows[row][i] == this.currentIndex)
          {
            rowCells[i] = this.currentIndex;
            rowCells[(i + 1)] = (this.rows[row][i] + 1);
            inserted = true;
          }
          else
          {
            rowCells[(i + 1)] = (this.rows[row][i] + 1);
          }
        }
        if (!inserted) {
          rowCells[length] = this.currentIndex;
        }
        cell.rowSpan = this.currentIndex;
        this.rows[row] = rowCells;
        this.currentIndex += 1;
        this.cellCache = new int[this.cells.size()];
      }
    }
  }
  
  /**
   * Null when there are no cells.
   */
  @Override
  public NodeIterator seek(int x, int y)
  {
    int cellIndex = findCellAt(x, y);
    return -1 == cellIndex ? null : new PositionIterator(cellIndex);
  }
  
  public void setRowMinHeight(int row, int height)
  {
    assert (row >= 0);
    assert (row < this.rowCount);
    this.rowMinHeights[row] = height;
  }
  
  /**
   * Sums rows from fromRow up to but not including toRow; the result is 0 when toRow is not above
   * fromRow.
   */
  public int getHeightBetween(int fromRow, int toRow)
  {
    int height = 0;
    for (; fromRow < toRow; fromRow++) {
      height += this.rowHeights[fromRow];
    }
    return height;
  }
  
  /**
   * Finds the row whose bottom first passes y, then the cell whose right edge first passes x.
   * getCellWidth makes merge continuations count with their first cell's width, and an x past the
   * row picks the last cell. A merged hit returns the group's first index. Returns -1 before any
   * insert. Example: row heights 40 and 30 with y 50 select row 1.
   */
  public int findCellAt(int x, int y)
  {
    if ((this.cells != null) && (this.rows != null))
    {
      int bottom = 0;
      int row;
      for (row = 0; row < this.rowCount; row++)
      {
        bottom += this.rowHeights[row];
        if (bottom > y) {
          break;
        }
      }
      int index = this.rows[row][0];
      int end;
      if (row < this.rowCount - 1) {
        end = this.rows[(row + 1)][0];
      } else {
        end = this.cells.size();
      }
      int right = 0;
      for (; index < end; index++)
      {
        right += getCellWidth(index);
        if (right > x) {
          break;
        }
      }
      if (index == end) {
        index--;
      }
      TableCell cell = this.cells.get(index);
      return cell.hasCellSpan() ? cell.cellSpan.getFirstIndex() : index;
    }
    return -1;
  }
  
  /**
   * y is measured from the top of startRow; the result is rowCount when y lies below every row.
   */
  public int findRowAtHeight(int startRow, int y)
  {
    int bottom = 0;
    for (; startRow < this.rowCount; startRow++)
    {
      bottom += this.rowHeights[startRow];
      if (bottom > y) {
        break;
      }
    }
    return startRow;
  }
  
  /**
   * Left edge of cellIndex within the row, as the sum of the widths of the cells before it; a
   * continuation counts with its first cell's width.
   */
  public int getWidthBefore(int row, int cellIndex)
  {
    int index = this.rows[row][0];
    int width = 0;
    for (; index < cellIndex; index++)
    {
      TableCell cell = this.cells.get(index);
      if (cell.hasCellSpan())
      {
        int first = cell.cellSpan.getFirstIndex();
        if (first != index) {
          cell = this.cells.get(first);
        }
      }
      width += cell.width();
    }
    return width;
  }
  
  public void setRowMarginWidth(int row, int width)
  {
    this.rowMarginWidths[row] = width;
  }
  
  /**
   * Same sum as getRowTop for the position's row.
   */
  public int getHeightAbove(PositionIterator position)
  {
    int row = getRowOfPosition(position);
    int height = 0;
    for (int i = row - 1; i >= 0; i--) {
      height += this.rowHeights[i];
    }
    return height;
  }
  
  public PositionIterator getPosition(TableCell cell)
  {
    if (cell == null) {
      return null;
    }
    int cellIndex = getCellIndex(cell);
    return new PositionIterator(cellIndex);
  }
  
  public boolean isLastColumnCell(TableCell cell)
  {
    return isLastColumn(cell, getCellIndex(cell));
  }
  
  public boolean isFirstColumnCell(TableCell cell)
  {
    return isFirstColumn(cell, getCellIndex(cell));
  }
  
  /**
   * True when a cell follows and isFirstColumn holds for it, meaning that cell or its merge start
   * lies in row 0.
   */
  public boolean isRowEnd(PositionIterator position)
  {
    if (!position.hasNext()) {
      return false;
    }
    int index = position.index;
    return isFirstColumn((TableCell)position.peek(), index);
  }
  
  public void setBorderBottom(BorderProperty border)
  {
    this.borderBottom = border;
  }
  
  public void setBorderLeft(BorderProperty border)
  {
    this.borderLeft = border;
  }
  
  public void setBorderRight(BorderProperty border)
  {
    this.borderRight = border;
  }
  
  public void setBorderTop(BorderProperty border)
  {
    this.borderTop = border;
  }
  
  /**
   * Binary search over row starts: low and high narrow until they are adjacent, then high is
   * chosen if it too starts at or before cellIndex. Example: starts 0, 3 and 5; index 4 ends with
   * low 1 and high 2, row 2 starts at 5, so the result is row 1 with offset 1, while index 6 gives
   * row 2. Indices past the last cell map to the last row, which insertCell uses for an insertion
   * point at the end. Returns -1 only before the first insert.
   */
  public int findRowIndex(int cellIndex, IntRef offsetInRow)
  {
    if (this.rows == null) {
      return -1;
    }
    int high = this.rowCount - 1;
    int low = 0;
    // binary search for the last row starting at or before the cell
    while (true)
    {
      if (high - low <= 1)
      {
        if (this.rows[high][0] <= cellIndex) {
          low = high;
        }
        break;
      }
      int middle = (high + low) / 2;
      int first = this.rows[middle][0];
      if (first > cellIndex)
      {
        high = middle;
      }
      else if (first < cellIndex)
      {
        low = middle;
      }
      else
      {
        low = middle;
        break;
      }
    }
    if (offsetInRow != null) {
      offsetInRow._value = (cellIndex - this.rows[low][0]);
    }
    return low;
  }
  
  /**
   * Sum of all row heights, 0 before the first insert.
   */
  @Override
  public int height()
  {
    int height = 0;
    if (this.rowHeights != null)
    {
      int count = this.rowHeights.length;
      for (int i = 0; i < count; i++) {
        height += this.rowHeights[i];
      }
    }
    return height;
  }
  
  @Override
  public int length()
  {
    if (this.textLengthCache < 0) {
      computeLength();
    }
    return this.textLengthCache;
  }
  
  /**
   * Prepares the next insertCell relative to currentIndex. At the end of its row, it only sets
   * appendable so the next cell starts a new row. Inside the row, it splits the row into a head of
   * the cells before currentIndex and a tail from currentIndex on, which becomes the next row, and
   * clears appendable. Example: row [3,4,5,6] with currentIndex 5 becomes [3,4] and [5,6]. Does
   * nothing when currentIndex is negative.
   */
  public void splitRowAtCurrent()
  {
    if (this.currentIndex < 0) {
      return;
    }
    int row = getRowIndex(this.currentIndex);
    assert (-1 != row);
    
    int first = this.rows[row][0];
    int splitCount = this.currentIndex - first;
    
    int restCount = 0;
    if (splitCount <= 0)
    {
      assert (false);
    }
    else if (splitCount == this.rows[row].length)
    {
      // the current index is at the end of the row
      this.appendable = true;
    }
    else
    {
      this.appendable = false;
      int[][] newRows = new int[this.rowCount + 1][];
      int[] newMinHeights = new int[this.rowCount + 1];
      int[] newMarginWidths = new int[this.rowCount + 1];
      int[] newHeights = new int[this.rowCount + 1];
      int[] newWidths = new int[this.rowCount + 1];
      int[] newLengths = new int[this.rowCount + 1];
      // Shifts rows around the split the same way insertCell does for a new row.
      for (int i = 0; i < this.rowCount; i++) {
        if (i < row)
        {
          newRows[i] = this.rows[i];
          newHeights[i] = this.rowHeights[i];
          newMinHeights[i] = this.rowMinHeights[i];
          newMarginWidths[i] = this.rowMarginWidths[i];
          newWidths[i] = this.rowWidths[i];
          newLengths[i] = -1;
        }
        else if (i > row)
        {
          newRows[(i + 1)] = this.rows[i];
          newMinHeights[(i + 1)] = this.rowMinHeights[i];
          newMarginWidths[(i + 1)] = this.rowMarginWidths[i];
          newHeights[(i + 1)] = this.rowHeights[i];
          newWidths[(i + 1)] = this.rowWidths[i];
          newLengths[(i + 1)] = -1;
        }
        else
        {
          newLengths[i] = -1;
          
          int[] head = new int[splitCount];
          for (int j = 0; j < splitCount; j++) {
            head[j] = this.rows[row][j];
          }
          newRows[i] = head;
          
          restCount = this.rows[row].length - splitCount;
          
          int[] tail = new int[restCount];
          for (int j = 0; j < restCount; j++) {
            tail[j] = this.rows[row][(j + splitCount)];
          }
          newRows[(i + 1)] = tail;
          
          splitCount = restCount;
        }
      }
      this.rowCount += 1;
      
      this.rows = newRows;
      this.rowHeights = newHeights;
      this.rowMinHeights = newMinHeights;
      this.rowMarginWidths = newMarginWidths;
      this.rowWidths = newWidths;
      this.rowLengths = newLengths;
    }
  }
  
  public int getRowMinHeight(int row)
  {
    assert (row >= 0);
    assert (row < this.rowCount);
    return this.rowMinHeights[row];
  }
  
  public int getRowIndex(int cellIndex)
  {
    return findRowIndex(cellIndex, null);
  }
  
  /**
   * Top of the row, as the sum of the rows above it.
   */
  public int getRowTop(int row)
  {
    int top = 0;
    assert (row < this.rowCount);
    for (int i = 0; i < row; i++) {
      top += this.rowHeights[i];
    }
    return top;
  }
  
  /**
   * A null element counts as width 0; a continuation reports its first cell's width.
   */
  public int getCellWidth(int cellIndex)
  {
    TableCell cell = this.cells.elementAt(cellIndex);
    int width;
    if (cell == null)
    {
      width = 0;
    }
    else
    {
      if (cell.hasCellSpan())
      {
        int first = cell.cellSpan.getFirstIndex();
        if (cellIndex != first) {
          cell = this.cells.elementAt(first);
        }
      }
      width = cell.width();
    }
    return width;
  }
  
  /**
   * Top of the row holding the cell.
   */
  public int getCellYOffset(int cellIndex)
  {
    int row = getRowIndex(cellIndex);
    int offset = 0;
    for (int i = 0; i < row; i++) {
      offset += this.rowHeights[i];
    }
    return offset;
  }
  
  /**
   * Also drops the table width cache so that width() rescans.
   */
  public void invalidateRowWidth(int row)
  {
    if ((row < 0) || (row > this.rowCount)) {
      return;
    }
    this.rowWidths[row] = -1;
    this.cachedWidth = -1;
  }
  
  public void invalidateRowLength(int row)
  {
    if ((row < 0) || (row > this.rowCount)) {
      return;
    }
    this.rowLengths[row] = -1;
  }
  
  /**
   * Sums the lengths of the cells from the row's start to the next row's start, for getRowLength
   * and getTextOffset.
   */
  public void computeRowLength(int row)
  {
    if ((row < 0) || (row > this.rowCount)) {
      return;
    }
    int length = 0;
    int start = this.rows[row][0];
    int end = row < this.rowCount - 1 ? this.rows[(row + 1)][0] : this.cells.size();
    for (int i = start; i < end; i++) {
      length += this.cells.elementAt(i).length();
    }
    this.rowLengths[row] = length;
  }
  
  /**
   * A continuation counts with its first cell's width, so a merged column keeps its width in every
   * row it spans.
   */
  public void computeRowWidth(int row)
  {
    if ((row < 0) || (row > this.rowCount)) {
      return;
    }
    int width = 0;
    int start = this.rows[row][0];
    int end = row < this.rowCount - 1 ? this.rows[(row + 1)][0] : this.cells.size();
    for (int i = start; i < end; i++)
    {
      TableCell cell = this.cells.elementAt(i);
      if (cell.hasCellSpan()) {
        cell = this.cells.elementAt(cell.cellSpan.getFirstIndex());
      }
      width += cell.width();
    }
    this.rowWidths[row] = width;
  }
  
  /**
   * Height of a row is its tallest cell, and never less than rowMinHeights[row]. Because a merged
   * cell subtracts the heights of the rows above, those rows must be computed first.
   */
  public void computeRowHeight(int row)
  {
    if ((row < 0) || (row > this.rowCount)) {
      return;
    }
    int maxHeight = 0;
    int count = this.rows[row].length;
    for (int i = 0; i < count; i++)
    {
      int cellIndex = this.rows[row][i];
      TableCell cell = this.cells.get(cellIndex);
      int height;
      if (cell.hasCellSpan())
      {
        // a merged cell counts only in its last row, minus the rows above
        if (cell.cellSpan.getLastIndex() != cellIndex) {
          continue;
        }
        // Example: a group over rows 0 and 1 whose first cell is 90 tall, with row 0 at 40, adds
        // 50 to row 1 and nothing to row 0.
        int first = cell.cellSpan.getFirstIndex();
        height = this.cells.get(first).height();
        for (int spanRow = getRowIndex(first); spanRow < row; spanRow++) {
          height -= this.rowHeights[spanRow];
        }
      }
      else
      {
        height = cell.height();
      }
      maxHeight = Math.max(maxHeight, height);
    }
    this.rowHeights[row] = Math.max(maxHeight, this.rowMinHeights[row]);
  }
  
  public int getLastCellIndex(int row)
  {
    int last = this.rows[row].length - 1;
    return this.rows[row][last];
  }
  
  public int getFirstCellIndex(int row)
  {
    return this.rows[row][0];
  }
  
  /**
   * Finds the row containing y, then the first cell whose content reaches below y within that row.
   * A continuation is tested through its group's first cell, offset by the rows in between, and
   * yields that first index. If no cell reaches, the row's last cell is used. Example: row heights
   * 40 and 30 with y 50 give row 1 and yInRow 10; a continuation whose first cell is 60 tall in
   * row 0 compares 60 against 40 + 10 and yields the first cell.
   */
  public NodeIterator getPositionAtY(int y)
  {
    int bottom = 0;
    int row;
    for (row = 0; row < this.rowCount; row++)
    {
      bottom += this.rowHeights[row];
      if (bottom > y) {
        break;
      }
    }
    int yInRow = y - (bottom - this.rowHeights[row]);
    int index = this.rows[row][0];
    int end = this.rows[row][(this.rows[row].length - 1)] + 1;
    for (; index < end; index++)
    {
      TableCell cell = this.cells.get(index);
      if (cell.hasCellSpan())
      {
        int spanStart = cell.getCellStart();
        if (spanStart == index)
        {
          if (cell.height() > yInRow) {
            break;
          }
        }
        else
        {
          int spanRow = getRowIndex(spanStart);
          int above = 0;
          for (; spanRow < row; spanRow++) {
            above = this.rowHeights[spanRow] + above;
          }
          if (this.cells.get(spanStart).height() > above + yInRow)
          {
            index = spanStart;
            break;
          }
        }
      }
      else if (cell.height() > yInRow)
      {
        break;
      }
    }
    // When the scan passes the row, the result falls back to its last cell.
    int found = index == end ? index - 1 : index;
    
    return new PositionIterator(found);
  }
  
  /**
   * Recomputes whenever the cached value is zero or less.
   */
  public int getRowLength(int row)
  {
    assert (row >= 0);
    assert (row < this.rowCount);
    int length = this.rowLengths[row];
    if (length <= 0)
    {
      computeRowLength(row);
      length = this.rowLengths[row];
    }
    return length;
  }
  
  /**
   * Recomputes only when the cached value is exactly -1.
   */
  public int getRowWidth(int row)
  {
    assert (row >= 0);
    assert (row < this.rowCount);
    int width = this.rowWidths[row];
    if (-1 == width)
    {
      computeRowWidth(row);
      width = this.rowWidths[row];
    }
    return width;
  }
  
  /**
   * Height of the given row plus every row below it.
   */
  public int getRemainingHeightFrom(int row)
  {
    int height = 0;
    for (int i = row; i < this.rowCount; i++) {
      height += this.rowHeights[i];
    }
    return height;
  }
  
  /**
   * Same sum as getRowTop, without the range assert.
   */
  public int getHeightBeforeRow(int row)
  {
    int height = 0;
    for (int i = row - 1; i >= 0; i--) {
      height += this.rowHeights[i];
    }
    return height;
  }
  
  public PositionIterator createPosition(int cellIndex)
  {
    return new PositionIterator(cellIndex);
  }
  
  public TableCell getCell(int cellIndex)
  {
    return this.cells.get(cellIndex);
  }
  
  public void setRightMargin(int rightMargin)
  {
    this.rightMargin = rightMargin;
  }
  
  public void setLeftMargin(int leftMargin)
  {
    this.leftMargin = leftMargin;
  }
  
  public void setAnchorIndex(int anchorIndex)
  {
    this.anchorIndex = anchorIndex;
  }
  
  public int getRowMarginWidth(int row)
  {
    return this.rowMarginWidths[row];
  }
  
  /**
   * Returns a position at the first cell whose end offset passes offset. Example: lengths 5 and 3
   * give cell 1 for offset 5 and null for offset 8. Also null before any insert.
   */
  @Override
  public NodeIterator cursorAt(int offset)
  {
    if (this.cells == null) {
      return null;
    }
    int count = this.cells.size();
    int end = 0;
    for (int i = 0; i < count; i++)
    {
      end += this.cells.elementAt(i).length();
      if (end > offset) {
        return new PositionIterator(i);
      }
    }
    return null;
  }
  
  /**
   * Creates a new group holding only cellIndex and appends it, making the list on first use. In
   * debug builds it asserts that no existing group already holds the index.
   */
  public MergeGroup addMergeGroup(int cellIndex)
  {
    MergeGroup mergeGroup = null;
    if (this.mergeGroups == null)
    {
      this.mergeGroups = new Vector<>();
      mergeGroup = new MergeGroup(cellIndex);
      this.mergeGroups.add(mergeGroup);
    }
    else
    {
      if (DebugFlags.DEBUG)
      {
        int count = this.mergeGroups.size();
        for (int i = 0; i < count; i++) {
          assert (!this.mergeGroups.get(i).containsIndex(cellIndex));
        }
      }
      mergeGroup = new MergeGroup(cellIndex);
      this.mergeGroups.add(mergeGroup);
    }
    return mergeGroup;
  }
  
  /**
   * Text offset where cellIndex starts. It adds the lengths of every row before the cell's row
   * through the cached getRowLength, then the lengths of the cells in its row before it. An index
   * past the end is clamped to the cell count. Example: rows [0,1] and [2,3] with lengths 4, 5, 6
   * and 7 give cell 3 an offset of 9 + 6 = 15.
   */
  public int getTextOffset(int cellIndex)
  {
    int offset = 0;
    if (this.cells != null)
    {
      int count = this.cells.size();
      int row = 1;
      // row stays one past the row being summed, so the loop stops at the first row that starts
      // after cellIndex.
      while (row < this.rowCount)
      {
        if (this.rows[row][0] > cellIndex) {
          break;
        }
        offset += getRowLength(row - 1);
        
        row++;
      }
      int index = this.rows[(row - 1)][0];
      int end = cellIndex >= count ? count : cellIndex;
      while (index < end)
      {
        offset += this.cells.get(index).length();
        index++;
      }
    }
    return offset;
  }
  
  public int getRowHeight(int row)
  {
    assert (row >= 0);
    assert (row < this.rowCount);
    return this.rowHeights[row];
  }
  
  /**
   * The widest row, cached until invalidateRowWidth resets cachedWidth.
   */
  @Override
  public int width()
  {
    int width = 0;
    if (this.cachedWidth == -1)
    {
      for (int i = 0; i < this.rowCount; i++) {
        width = Math.max(width, getRowWidth(i));
      }
      this.cachedWidth = width;
    }
    return this.cachedWidth;
  }
  
  /**
   * A set of merged cells, stored as ascending indices into cells; layout code measures the
   * group's width and height through the cell at its first index.
   */
  public class MergeGroup
  {
    // sorted indices of the merged cells
    protected Vector<Integer> indices = new Vector<>();
    
    public MergeGroup(int cellIndex)
    {
      this.indices.add(Integer.valueOf(cellIndex));
    }
    
    // position of the first index not below the given one, or -1
    private int findIndex(int cellIndex)
    {
      // Example: indices 2, 5 and 9, searching for 6; the midpoint 5 is below, so low moves to 1,
      // then 5 fails and 9 passes, giving position 2. A value above every index gives -1. The
      // constructor puts one index in, so the reads of low and high have an element.
      int count = this.indices.size();
      int low = 0;
      int high = count - 1;
      while (high - low > 1)
      {
        int middle = (high + low) / 2;
        int value = this.indices.get(middle).intValue();
        if (value > cellIndex)
        {
          high = middle;
          continue;
        }
        if (value < cellIndex)
        {
          low = middle;
          continue;
        }
        return middle;
      }
      int found;
      if (this.indices.get(low).intValue() >= cellIndex) {
        found = low;
      } else if (this.indices.get(high).intValue() >= cellIndex) {
        found = high;
      } else {
        found = -1;
      }
      return found;
    }
    
    public int getFirstIndex()
    {
      return this.indices.get(0).intValue();
    }
    
    public int getLastIndex()
    {
      return this.indices.get(this.indices.size() - 1).intValue();
    }
    
    /**
     * Adds delta to every index at or above cellIndex; since the indices are sorted, that is the
     * tail starting at findIndex.
     */
    protected void shiftIndices(int cellIndex, int delta)
    {
      int start = findIndex(cellIndex);
      if (-1 != start)
      {
        int count = this.indices.size();
        for (int i = start; i < count; i++)
        {
          int value = this.indices.get(i).intValue();
          value += delta;
          this.indices.set(i, Integer.valueOf(value));
        }
      }
    }
    
    /**
     * Keeps the order by inserting before the first index not below cellIndex, or appending; an
     * equal index is inserted again next to the existing one.
     */
    public void addIndex(int cellIndex)
    {
      int position = findIndex(cellIndex);
      if (position == -1) {
        this.indices.add(Integer.valueOf(cellIndex));
      } else {
        this.indices.insertElementAt(cellIndex, position);
      }
    }
    
    public boolean containsIndex(int cellIndex)
    {
      int position = findIndex(cellIndex);
      if (position < 0) {
        return false;
      }
      if (position >= this.indices.size()) {
        return false;
      }
      return this.indices.get(position).intValue() == cellIndex;
    }
  }
  
  /**
   * Cursor over cells that also tracks text offsets. index is the next cell to return, and offset
   * is the start of the cell last returned. pendingLength holds the length of a cell returned by
   * next until the following move or peek folds it into offset. state is 0 before any cell is
   * returned, 1 after next and 2 after peek or previous, and it decides which cell set and
   * getYOffset refer to.
   */
  public class PositionIterator
    implements NodeIterator
  {
    protected int _textLength;
    private int state = 0;
    private int lastIndex = -1;
    protected int index;
    private ListIterator<TableCell> iterator;
    protected int offset;
    protected int pendingLength;
    
    /**
     * Computes the starting offset with getTextOffset while holding the layout's lock.
     */
    protected PositionIterator(int index)
    {
      synchronized (TableLayout.this)
      {
        this.index = index;
        this.iterator = TableLayout.this.cells.listIterator(index);
        this.offset = TableLayout.this.getTextOffset(index);
        this.state = 0;
        this.pendingLength = 0;
      }
    }
    
    /**
     * The caller supplies the offset, as cursorHere does, so no rescan is needed.
     */
    protected PositionIterator(int index, int offset)
    {
      synchronized (TableLayout.this)
      {
        this.index = index;
        this.iterator = TableLayout.this.cells.listIterator(index);
        this.offset = offset;
        this.state = 0;
        this.pendingLength = 0;
      }
    }
    
    @Override
    public void add(LayoutNode object)
    {
      addCell(object);
    }
    
    public int getTextLength()
    {
      return this._textLength;
    }
    
    @Override
    public int getOffset()
    {
      return this.offset;
    }
    
    /**
     * Returns the cell at index without moving the list iterator; folding in the pending length
     * makes offset that cell's start. It also refreshes the cell's rowSpan to its index.
     */
    @Override
    public LayoutNode peek()
    {
      this.offset += this.pendingLength;
      this.pendingLength = 0;
      
      TableCell cell = TableLayout.this.cells.get(this.index);
      cell.rowSpan = this.index;
      
      this.lastIndex = this.index;
      this.state = 2;
      return cell;
    }
    
    @Override
    public NodeIterator cursorHere()
    {
      return new PositionIterator(this.index, this.offset);
    }
    
    /**
     * Example: lengths 4 and 5 starting at index 0; the first call leaves offset 0 and pending 4,
     * and the second makes offset 4, pending 5 and index 2.
     */
    public LayoutNode nextCell()
    {
      synchronized (TableLayout.this)
      {
        TableCell cell = this.iterator.next();
        cell.rowSpan = this.index;
        
        this.lastIndex = this.index;
        this.index += 1;
        
        this.offset += this.pendingLength;
        
        this._textLength = (this.pendingLength = cell.length());
        
        this.state = 1;
        return cell;
      }
    }
    
    /**
     * The pending length is folded in first, then the returned cell's length is taken off, so
     * offset ends at that cell's start. Pending is cleared because offset is already exact.
     */
    public LayoutNode previousCell()
    {
      synchronized (TableLayout.this)
      {
        TableCell cell = this.iterator.previous();
        this.index -= 1;
        cell.rowSpan = this.index;
        
        this.lastIndex = this.index;
        this.offset += this.pendingLength;
        
        this.offset -= (this._textLength = this.pendingLength = cell.length());
        this.pendingLength = 0;
        
        this.state = 2;
        return cell;
      }
    }
    
    /**
     * Acts on the row of the cell last returned: a height change recomputes that row's height, and
     * a width change invalidates its width.
     */
    @Override
    public void adjustHeight(int widthChanged, int heightChanged)
    {
      int row = TableLayout.this.getRowIndex(this.lastIndex);
      if (row >= 0)
      {
        if (heightChanged != 0) {
          TableLayout.this.computeRowHeight(row);
        }
        if (widthChanged != 0) {
          TableLayout.this.invalidateRowWidth(row);
        }
      }
    }
    
    public void addCell(LayoutNode node)
    {
      throw new UnsupportedOperationException();
    }
    
    /**
     * Replaces the cell last returned by the list iterator. After next, the length difference is
     * added to offset and to the table's cached length, so that once the old length still in
     * pendingLength is folded in, offset lands just past the new cell.
     */
    public void setCell(LayoutNode node)
    {
      synchronized (TableLayout.this)
      {
        if (this.state == 0) {
          throw new IllegalStateException();
        }
        if (this.state == 1)
        {
          TableCell cell = TableLayout.this.cells.get(this.index - 1);
          
          int delta = node.length() - cell.length();
          this.offset += delta;
          TableLayout.this.textLengthCache += delta;
        }
        this.iterator.set((TableCell)node);
      }
    }
    
    /**
     * After next the cell is at index - 1, otherwise at index; throws before any cell has been
     * returned.
     */
    @Override
    public int getYOffset()
    {
      if (this.state == 0) {
        throw new IllegalStateException();
      }
      return this.state == 1 ? TableLayout.this.getCellYOffset(this.index - 1) : TableLayout.this.getCellYOffset(this.index);
    }
    
    @Override
    public boolean hasNext()
    {
      return this.iterator.hasNext();
    }
    
    @Override
    public boolean hasPrevious()
    {
      return this.iterator.hasPrevious();
    }
    
    @Override
    public LayoutNode next()
    {
      return nextCell();
    }
    
    @Override
    public int nextIndex()
    {
      return this.index;
    }
    
    @Override
    public LayoutNode previous()
    {
      return previousCell();
    }
    
    @Override
    public int previousIndex()
    {
      return this.index - 1;
    }
    
    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void set(LayoutNode object)
    {
      setCell(object);
    }
    
    /**
     * Called after the last returned cell's text length changed by delta. The row's length cache
     * is invalidated first so that getTextOffset recomputes offset from fresh sums, while the
     * table's total is adjusted by delta without a rescan.
     */
    @Override
    public void adjustLength(int delta)
    {
      synchronized (TableLayout.this)
      {
        int row = TableLayout.this.getRowIndex(this.lastIndex);
        if (row >= 0) {
          TableLayout.this.invalidateRowLength(row);
        }
        this.offset = TableLayout.this.getTextOffset(this.index);
        TableLayout.this.textLengthCache += delta;
      }
    }
  }
  
  /**
   * Walks the rectangular block between two corner cells, row by row. startIndex and endIndex are
   * row numbers, and minX and maxX bound the block horizontally as the union of the two corners'
   * extents. cellIndex, widthOffset and textOffset hold the current cell, its left edge and its
   * text start, and each advance reports a cell through offset and _textLength.
   */
  public class Range
  {
    private int _textLength;
    private int offset;
    private int startIndex;
    private int endIndex;
    private int minX;
    private int maxX;
    private int cellIndex;
    private int widthOffset;
    private int textOffset;
    
    Range(int first, int last)
    {
      if (last < first)
      {
        int swap = last;
        last = first;
        first = swap;
      }
      this.startIndex = TableLayout.this.getRowIndex(first);
      this.endIndex = TableLayout.this.getRowIndex(last);
      
      int firstLeft = TableLayout.this.getWidthBefore(this.startIndex, first);
      int lastLeft = TableLayout.this.getWidthBefore(this.endIndex, last);
      
      int firstRight = TableLayout.this.getWidthBefore(this.startIndex, first) + TableLayout.this.cells.get(first).width();
      
      int lastRight = TableLayout.this.getWidthBefore(this.endIndex, last) + TableLayout.this.cells.get(last).width();
      
      this.minX = (firstLeft < lastLeft ? firstLeft : lastLeft);
      this.maxX = (lastRight > firstRight ? lastRight : firstRight);
      
      // The walk starts at the cell covering minX in the first row.
      IntRef cellLeft = new IntRef();
      this.cellIndex = TableLayout.this.findCellIndex(this.startIndex, this.minX, cellLeft);
      this.widthOffset = cellLeft._value;
      this.textOffset = TableLayout.this.getTextOffset(this.cellIndex);
    }
    
    public int getTextLength()
    {
      return this._textLength;
    }
    
    public int getOffset()
    {
      return this.offset;
    }
    
    public boolean hasNext()
    {
      return (this.startIndex <= this.endIndex) && (this.widthOffset < this.maxX);
    }
    
    /**
     * Reports the current cell and moves on: within a row to the next index, and once the block
     * reaches maxX or the row's last cell, to the cell covering minX in the next row, adding the
     * lengths of skipped cells to textOffset. The loop repeats while the reported cell is a merge
     * continuation or the row change asks for another pass, so callers see cells that are not
     * continuations unless the walk ends on one.
     */
    public void advance()
    {
      for (;;)
      {
        TableCell cell = TableLayout.this.cells.get(this.cellIndex);
        int spanStart;
        boolean continuation;
        if (cell.hasCellSpan())
        {
          spanStart = cell.getCellStart();
          continuation = spanStart != this.cellIndex;
        }
        else
        {
          spanStart = this.cellIndex;
          continuation = false;
        }
        boolean repeat = false;
        
        this.offset = this.textOffset;
        this._textLength = cell.length();
        this.textOffset += this._textLength;
        
        this.widthOffset += TableLayout.this.cells.get(spanStart).width();
        
        int k = TableLayout.this.getLastCellIndex(this.startIndex);
        if ((this.widthOffset >= this.maxX) || (this.cellIndex >= k))
        {
          // continue in the next row
          this.startIndex += 1;
          if (this.startIndex > this.endIndex) {
            break;
          }
          // Example: rows [0,1,2] and [3,4,5] with the block on column 1; after cell 1 the walk
          // moves to cell 4, and the loop below adds the lengths of cells 2 and 3 to textOffset.
          k = this.cellIndex + 1;
          
          int previousIndex = this.cellIndex;
          IntRef cellLeft = new IntRef();
          this.cellIndex = TableLayout.this.findCellIndex(this.startIndex, this.minX, cellLeft);
          this.widthOffset = cellLeft._value;
          // When the previous cell is at or past the new row's start, its length is taken back and
          // the found cell is reported in another pass.
          if (previousIndex >= TableLayout.this.getFirstCellIndex(this.startIndex))
          {
            this.textOffset -= this._textLength;
            
            k = this.cellIndex;
            repeat = true;
          }
          while (k < this.cellIndex)
          {
            cell = TableLayout.this.cells.get(k++);
            this.textOffset += cell.length();
          }
        }
        else
        {
          this.cellIndex += 1;
        }
        if ((!continuation) && (!repeat)) {
          break;
        }
      }
    }
  }
}
