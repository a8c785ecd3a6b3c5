/*
 * Lays out a table as one flat, ordered vector of cell layouts plus per-row arrays. rowCells maps
 * each row to the run of consecutive cell indices it holds, and rowHeights, minHeights, rowSpans,
 * rowWidths and rowLengths keep one entry per row; all six are resized together. Vertically merged
 * cells share an IndexList of their indices (the cell's wrapper), and sizing, hit-testing and
 * navigation measure a merged group by its first cell. Cells enter through resetForAdd/addCell and
 * rows divide through splitRow; after each change renumberCells rewrites the later indices in
 * rowCells and in each cell's columnCount, and notifyCellsShifted moves the group indices. Row
 * width and length caches hold -1 when stale and are recomputed on demand, and updateCellMerges
 * builds the groups from document cell properties. CellIterator walks cells while tracking text
 * offsets and can remove or replace them, and CellRange walks the cells covered by a rectangular
 * selection.
 */
package com.fenlerel.office.word.view.layout;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.lang.reflect.Array;
import java.util.ListIterator;
import java.util.Vector;

public class TableGrid2 extends LayoutElement
{
    /**
     * Table border settings, only stored and returned through the accessors near the end of the
     * class.
     */
    BorderProperty borderRight, borderTop, borderBottom, borderLeft;

    /**
     * Width of the widest row, or -1 when stale; width() refills it and invalidateRowWidth clears
     * it.
     */
    private   int cachedWidth = -1;
    /**
     * Only read by getSelectionLength, as end minus start.
     */
    protected int selectionStart = 0;
    protected int selectionEnd = 0;
    /**
     * Reset to -1 by clear, addCell and CellIterator.remove; otherwise only set and read through
     * setLastIndex/getLastIndex.
     */
    protected int lastIndex = -1;
    /**
     * Sum of the heights of rows dropped by CellIterator.remove since the last clearRemovedHeight.
     */
    protected int removedHeight = 0;
    public    int rowCount = 0;
    /**
     * Lower bound for each row's height, applied by computeRowHeight.
     */
    public    int[] minHeights = null; 
    // Row span for the cells
    private   int[] rowSpans = null;
    /**
     * Heights as last set by computeRowHeight; rows created by addCell or splitRow start at 0
     * until recomputed.
     */
    private   int[] rowHeights = null; 
    /**
     * Per-row widths; -1 marks an entry that getRowWidth must recompute.
     */
    private   int[] rowWidths = null; 
    /**
     * Per-row text lengths; any value of 0 or less is recomputed by getRowLength.
     */
    private   int[] rowLengths = null; 
    /**
     * For each row, the ascending cell indices it holds; renumberCells keeps them consecutive
     * across rows, so a row's first entry is one past the previous row's last.
     */
    public    int[][] rowCells = null; 
    /**
     * Merge groups; each merged cell's wrapper points to one of these lists.
     */
    protected Vector<IndexList> indexLists = null;
    /**
     * Cells in row order; each cell's columnCount holds its position in this vector.
     */
    protected Vector<PageLayout> cells = null;
    /**
     * Reallocated to the cell count after every add or removal.
     */
    public    int[] cellIndexCache = null;
    /**
     * Total text length of all cells, or -1 when length() must recompute it.
     */
    protected int cachedLength = -1;
    /**
     * Cell index where the next addCell places its cell; every add advances it by one, so
     * consecutive adds land in order.
     */
    protected int insertPosition = 0;
    /**
     * When true, the next addCell opens a new single-cell row instead of joining an existing row.
     */
    protected boolean appendMode = true;
    /**
     * When not -1, row-mode addCell appends to the end of this row, overriding insertPosition.
     */
    protected int pendingRow = -1;
    
    @Override
    protected void clear()
    {
        if (indexLists != null)
        {
            indexLists.clear();
            indexLists = null;
        }
        if (cells != null)
        {
            cells.clear();
            cells = null;
        }
        cellIndexCache = null;
        lastIndex = -1;
    }
    /**
     * Cell at the same position in the row above (up) or below, counting positions from each row's
     * first cell. Returns -1 at the top or bottom row, or when the neighbor row has too few cells.
     * Example: two rows starting at 0 and 3 with three cells each; index 2 moving down has row
     * offset 2 and yields 5.
     */
    public int findVerticalNeighbor(int index, boolean up)
    {
        int neighborIndex, result;
        int row = findRowIndex(index);
        if (up)
        {
            if (row <= 0)
                return -1;
            neighborIndex = row - 1;
        }
        else
        {
            if (row >= rowCount - 1)
                return -1;
            neighborIndex = row +1;
        }
        int rowOffset = index - rowCells[row][0];
        // if neighbor has current column
        if (rowCells[neighborIndex].length >= rowOffset+1)
            result = rowCells[neighborIndex][0] + rowOffset;
        else
            result = -1;
        return result;
    }
    /**
     * Creates a merge group holding only index and registers it, so notifyCellsShifted keeps it in
     * step with insertions and removals.
     */
    public IndexList addIndexList(int index)
    {
        IndexList result;
        if (indexLists == null)
        {
            indexLists = new Vector<IndexList>();
            result = new IndexList(index);
            indexLists.add(result);
        }
        else
        {
            // With debugging on, asserts that no existing group already holds index.
            if (DebugFlags.DEBUG)
            {
                int size = indexLists.size();
                for (int i = 0; i < size; i++)
                {
                    assert(!((indexLists.get(i)).containsIndex(index)));
                }
            }

            result = new IndexList(index);
            indexLists.add(result);
        }
        return result;
    }
    /**
     * Text offset where cell index starts: the lengths of every row before the cell's row, then
     * the lengths of earlier cells in that row. Example: with rows starting at 0 and 2 and index
     * 3, row 0's length is added, the loop ends at the row count, i falls back to 1, and cell 2's
     * length is added. Returns 0 before any cell exists.
     */
    public int getCellTextOffset(int index)
    {
        int result = 0;
        
        if (cells != null)
        {
            int cellCount = cells.size();
            int i;
            // Stops at the first row that starts after index, so only rows wholly before the
            // cell's row are summed; getRowLength recomputes stale entries.
            for (i = 1; i < rowCount; i++)
            {
                if (rowCells[i][0] <= index)
                    result += getRowLength(i-1);
                else
                    break;
            }
            i--;
            int cellIndex = rowCells[i][0];

            // An index past the last cell is clamped to the cell count, which gives the total text
            // length.
            if (index >= cellCount)
                index = cellCount;
            while (cellIndex < index)
                result += cells.get(cellIndex++).length();
        }
        return result;
    }

    public int getRowHeight(int row)
    {
        assert(row >= 0);
        assert(row < rowCount);

        return rowHeights[row];
    }
    public int getMinHeight(int row)
    {
        assert(row >= 0);
        assert(row < rowCount);
        return minHeights[row];
    }
    public void setMinHeight(int row, int height)
    {
        assert(row >= 0);
        assert(row < rowCount);
        minHeights[row] = height;
    }
    public int getCellHeight(PageLayout cell)
    {
        int index = getCellIndex(cell);
        return computeCellHeight(index, cell);
    }
    /**
     * An unmerged cell takes its row's height. A merged cell adds the heights of every row from
     * the row of its own index (columnCount) through the row of its group end.
     */
    private int computeCellHeight(int index, PageLayout cell)
    {
        int result = 0, i;
        if (!cell.hasWrapper())
        {
            i = findRowIndex(index);
            result = getRowHeight(i);
        }
        else
        {
            int start = cell.columnCount;
            int end = cell.getWrapperEnd();
            int startRow = findRowIndex(start);
            i = findRowIndex(end);
            do
            {
                result += getRowHeight(startRow);
                startRow++;
            }
            while (startRow <= i);
        }
        return result;
    }
    /**
     * Row holding cell index, or -1 before any cell exists.
     */
    public int findRowIndex(int index)
    {
        return findRowAndOffset(index, null);
    }
    /**
     * Binary search for the last row whose first cell index is at or below index; offset, when
     * given, receives index minus that row's first index. Returns -1 before any cell exists.
     * Example: rows starting at 0, 3, 5 and 8 with index 6 probe rows 1 and 2, narrow to lo 2 and
     * hi 3, and since 8 > 6 return row 2 with offset 1.
     */
    public int findRowAndOffset(int index, IntRef offset)
    {
        if (rowCells != null)
        {
            int hi = rowCount - 1;
            int lo = 0;
            int prevlo = 0;
            int probe, previ;
            while (true)
            {
                // Range narrowed to two rows: hi wins only if its first index does not pass index.
                if ((hi - lo) <=  1)
                {
                    if (rowCells[hi][0] <= index)
                    {
                        lo = hi;
                    }
                    break;
                }
                probe = (hi + lo) / 2;
                previ = rowCells[probe][0];
                // The probe starts past index, so hi drops to the probe while lo and prevlo swap,
                // putting lo back on the earlier lower bound.
                if (previ > index)
                {
                    hi = probe;
                    probe = lo;
                    lo = prevlo;
                    prevlo = probe;                
                }
                else if (previ == index)
                {
                    lo = probe;
                    break;
                }
                else
                {
                    prevlo = probe;
                    lo = probe;
                }
                if (prevlo >= hi)
                    break;
            }
            if (offset != null)
                offset._value = index - rowCells[lo][0];
            return lo;
        }
        return -1;
    }
    public boolean isEndOfRowAt(int row, CellIterator i)
    {
        return isEndOfRow(row, i.index);
    }
    /**
     * True when index is the last cell of row. row++ moves to the following row, whose first index
     * minus one is the given row's last; in the last row, any index at or past the final cell
     * counts.
     */
    public boolean isEndOfRow(int row, int index)
    {
        boolean result = false;
        row++;
        if (row >= rowCount)
        {
            if (index >= cells.size() - 1)
                result = true;
        }
        else if (index == rowCells[row][0] - 1)
            result = true;
        return result;
    }
    /**
     * True when the iterator's cell is the first entry of its row.
     */
    public boolean isAtRowStart(CellIterator i)
    {
        int index = i.index, row = findRowIndex(index);
        return index == rowCells[row][0];
    }
    public int getRowIndexOf(PageLayout cell)
    {
        int result=-1;
        int cellIndex = getCellIndex(cell);
        if (-1 != cellIndex)
            result = findRowIndex(cellIndex);
        return result;
    }
    public int getRowIndex(CellIterator i)
    {
        return findRowIndex(i.index);
    }
    /**
     * Heights of rows start through end - 1.
     */
    public int sumRowHeights(int start, int end)
    {
        int result = 0;
        for (int i = start; i < end; i++)
            result += rowHeights[i];
        return result;
    }
    public int sumRowHeightsBefore(int start)
    {
        int result = 0;
        assert(start < rowCount);
        for (int i = 0; i < start; i++)
            result += rowHeights[i];
        return result;
    }
    /**
     * A cell's index is whatever columnCount holds; renumberCells and CellIterator keep it
     * current, and the assertion checks it against the vector.
     */
    public int getCellIndex(PageLayout cell)
    {
        assert(cells.get(cell.columnCount) == cell);
        return cell.columnCount;
    }
    /**
     * Null entries count as 0. A merged cell reports its group's first cell width, so every member
     * of a group reads the same width.
     */
    public int getCellWidthAt(int index)
    {
        int result;
        PageLayout cell = cells.elementAt(index);
        if (cell == null)
            result = 0;
        else
        {
            if (cell.hasWrapper())
            {
                int first = cell.wrapper.getFirstIndex();
                if (index != first)
                    cell = cells.elementAt(first);
            }
            result = cell.width();
        }
        return result;
    }
    /**
     * Top of the cell's row: the heights of every row above it.
     */
    public int getCellYOffset(int cellNum)
    {
        int result = 0;
        int row = findRowIndex(cellNum);
        for (int i = 0; i < row; i++)
            result += rowHeights[i];
        return result;
    }
    @Override
    public int getKind()
    {
        return 2;
    }
    /**
     * Hit test: the first row whose running height passes y, then the first cell in that row whose
     * running width passes x. An x past the row's end gives its last cell, and a merged cell
     * resolves to its group's first index. Example: row heights 20 and 30 with y 25 pick row 1;
     * widths 100 and 100 with x 150 pick its second cell. Returns -1 before any cell exists.
     */
    public int findCellAtPoint(int x, int y)
    {
        int result = -1;
        
        if (cells != null && rowCells != null)
        {
            int cellWidth = 0, cellHeight = 0;
            int i;
            for (i = 0; i < rowCount; i++)
            {
                cellHeight += rowHeights[i];
                if (cellHeight > y)
                    break;
            }
            int rowOffset = rowCells[i][0];
            int endRow;
            if (i < (rowCount - 1))
            {
                endRow = rowCells[i+1][0];
            }
            else
            {
                endRow = cells.size();
            }
            // The row ends at the next row's first index, or at the cell count for the last row.
            for (i = rowOffset; i < endRow; i++)
            {
                cellWidth += getCellWidthAt(i);
                if (cellWidth > x)
                    break;
            }
            if (i == endRow)
                i = endRow - 1;
            PageLayout cell = cells.get(i);
            if (cell.hasWrapper())
                i = cell.wrapper.getFirstIndex();
            result = i;
        }
        return result;
    }
    /**
     * Marks the row width stale for getRowWidth and clears cachedWidth, so width() rescans every
     * row.
     */
    public void invalidateRowWidth(int row)
    {
        if (row >= 0 && row <= rowCount)
        {
            rowWidths[row] = -1;
            cachedWidth = -1;
        }
    }
    /**
     * Marks the row length stale; getRowLength recomputes on the next read.
     */
    public void invalidateRowLength(int row)
    {
        if (row >= 0 && row <= rowCount)
            rowLengths[row] = -1;
    }
    /**
     * Sum of the text lengths of the row's cells, from its first index up to the next row's first
     * index (or the cell count for the last row).
     */
    public void computeRowLength(int row)
    {
        int length = 0;
        
        if (row >=0 && row <= rowCount)
        {
            int i = rowCells[row][0];
            int rowEnd = (row < rowCount-1) ? rowCells[row+1][0] : cells.size();
            while (i < rowEnd)
            {
                PageLayout cell = cells.elementAt(i++);
                length += cell.length();
            }
            rowLengths[row] = length;
        }
    }
    /**
     * Sum of the row's cell widths, with each merged cell counted at its group's first cell width.
     */
    public void computeRowWidth(int row)
    {
        int width = 0;
        
        if (row >= 0 && row <= rowCount)
        {
            int i = rowCells[row][0];
            int end = (row < rowCount - 1 ? rowCells[row+1][0] : cells.size());
            for (; i < end; i++)
            {
                PageLayout cell = cells.elementAt(i);
                if (cell.hasWrapper())
                    cell = cells.elementAt(cell.wrapper.getFirstIndex());
                width += cell.width();
            }
            rowWidths[row] = width;
        }
    }
    /**
     * Row height is the tallest cell in the row, but at least minHeights[row]. A merged group
     * counts only in the row of its last index, using its first cell's height minus the heights of
     * the group's rows above; its members in earlier rows are skipped. Example: a group 100 high
     * whose rows above are 30 and 40 contributes 30 to its bottom row.
     */
    public void computeRowHeight(int row)
    {
        int height = 0;
        
        if (row >= 0 && row <= rowCount)
        {
            int cellCount = rowCells[row].length;
            int ncell = 0;
            while (ncell < cellCount)
            {
                int cellId = rowCells[row][ncell];
                PageLayout cell = cells.get(cellId);
                if (cell.hasWrapper())
                {
                    if (cell.wrapper.getLastIndex() != cellId)
                    {
                        ncell++;
                        continue;
                    }
                    else
                    {
                        cellId = cell.wrapper.getFirstIndex();
                        int cellHeight = cells.get(cellId).height();
                        int startRow = findRowIndex(cellId);
                        while (startRow < row)
                            cellHeight -= rowHeights[startRow++];
                        if (cellHeight > height)
                            height = cellHeight;
                    }
                }
                else
                {
                    int localHeight = cell.height();
                    if (localHeight > height)
                        height = localHeight;
                }
                ncell++;
            }
            rowHeights[row] = Math.max(height, minHeights[row]); 
        }
    }
    /**
     * Returns null only when findCellAtPoint gives -1, which happens before any cell exists.
     */
    @Override
    public LayoutIterator iteratorAtPosition(int x, int y)
    {
        int c = findCellAtPoint(x, y);
        return (-1 == c) ? null : new CellIterator(c);        
    }
    /**
     * Iterator at the cell covering x in row; startX, when given, receives that cell's left edge.
     */
    public LayoutIterator getPositionAt(int row, int x, IntRef startX)
    {
        return new CellIterator(findCellIndexAt(row, x, startX));
    }

    public int getLastCellIndex( int row )
    {
        return rowCells[row][ rowCells[row].length - 1 ];
    }

    public int getFirstCellIndex( int row )
    {
        return rowCells[row][0];
    }

    /**
     * Walks the row left to right, adding each cell's width (a merged cell uses its group's first
     * cell), until the right edge passes x. It returns that cell (the group start for merged
     * cells), or the last cell when x lies past the row. Example: widths 100 and 80 with x 120
     * return the second cell and set startX to 100.
     */
    private int findCellIndexAt(int row, int x, IntRef startX)
    {
        int ncell = rowCells[row][0], left = 0,
            right = 1 + rowCells[row][ rowCells[row].length - 1 ];
        PageLayout cell = null;
        int i = 0;
        while (ncell < right)
        {
            cell = cells.get(ncell);
            if (cell.hasWrapper())
            {
                i = cell.getWrapperStart();
                if (i != ncell)
                    cell = cells.get(i);
            }
            else
                i = ncell;
            left += cell.width();
            if (left > x)
                break;
            ncell++;                
        }
        if (startX != null)
            startX._value = left - cell.width();
        return i;
    }
    /**
     * Maps a y inside the table to a cell. It finds the row containing y, then scans that row for
     * the first cell whose content reaches below y measured from the row's top. A merged cell is
     * measured from its group's first cell, with the heights of the group's rows above added, and
     * resolves to that first cell. If no cell reaches that far, the row's last cell is returned.
     * Example: rows 20 and 30 high with y 35 give offset 15 in row 1, where a cell 25 high
     * qualifies.
     */
    public LayoutIterator findPositionByHeight(int y)
    {
        int ncell = 0, row;
        int cellHeight = 0;
        for (row = 0; row < rowCount; row++)
        {
            cellHeight += rowHeights[row];
            if (cellHeight > y)
                break;
        }
        // Takes back the containing row's height, so cellHeight becomes that row's top and offset
        // is y measured from it.
        cellHeight -= rowHeights[row];
        int offset = y - cellHeight;
        ncell = rowCells[row][0];
        int end = rowCells[row][rowCells[row].length - 1] + 1;
        while (ncell < end)
        {
            PageLayout cell = cells.get(ncell);
            if (cell.hasWrapper())
            {
                int wrapperStart = cell.getWrapperStart();
                if (wrapperStart == ncell)
                {
                    if (cell.height() > offset)
                        break;
                }
                else
                {
                    int startRow = findRowIndex(wrapperStart), totalheight = 0;
                    while (startRow < row)
                        totalheight += rowHeights[startRow++];
                    if (cells.get(wrapperStart).height() > (totalheight + offset))
                    {
                        ncell = wrapperStart;
                        break;
                    }
                }
            }
            else if (cell.height() > offset)
                break;
            ncell++;
        }
        ncell = (ncell == end) ? (ncell - 1) : ncell;
        return new CellIterator(ncell);
    }
    /**
     * First cell whose running text length passes ofs. Example: lengths 5 and 3 with ofs 5 give
     * cell 1, while an offset at or past the total gives null.
     */
    @Override
    public LayoutIterator iteratorAtOffset(int ofs)
    {
        if (cells != null)
        {
            int size = cells.size(), length = 0;
            for (int i = 0; i < size; i++)
            {
                length += cells.elementAt(i).length();
                if (length > ofs)
                    return new CellIterator(i);
            }
        }
        return null;
    }
    /**
     * Iterator at the last cell, or null before any cell exists.
     */
    public LayoutIterator getEndPosition()
    {
        return (cells == null) ? null : new CellIterator(cells.size() - 1);
    }
    /**
     * Sum of all row heights; rowHeights always has one entry per row.
     */
    @Override
    public int height()
    {
        int result = 0;
        if (rowHeights != null)
        {
            int length = rowHeights.length;    
            for (int i = 0; i < length; i++)
                result += rowHeights[i];
        }
        return result;
    }
    @Override
    public int length()
    {
        if (cachedLength < 0)
            computeLength();
        return cachedLength;
    }
    /**
     * Recomputes the total text length into cachedLength; it is 0 before any cell exists.
     */
    protected int computeLength()
    {
        int result = 0;
        cachedLength = 0;
        if (cells == null)
            return cachedLength;
        else
        {
            int size = cells.size(), i;
            for (i = 0; i < size; i++)
                cachedLength += cells.get(i).length();
        }
        result = cachedLength;
        return result;
    }
    /**
     * A cached value of 0 or less (including -1 for stale) triggers computeRowLength, so a row of
     * zero length is recomputed on every call.
     */
    public int getRowLength(int row)
    {
        assert(row >= 0);
        assert(row < rowCount);

        int result = rowLengths[row];
        if (result <= 0)
        {
            computeRowLength(row);
            result = rowLengths[row];
        }
        return result;
    }
    public int getRowWidth(int row)
    {
        assert(row >= 0);
        assert(row < rowCount);

        int result = rowWidths[row];
        if (-1 == result)
        {
            computeRowWidth(row);
            result = rowWidths[row];
        }
        return result;
    }
    /**
     * Width of the widest row, cached in cachedWidth until invalidateRowWidth clears it.
     */
    @Override
    public int width()
    {
        int result = 0, width = 0;
        if (cachedWidth == -1)
        {
            for (int i = 0; i < rowCount; i++)
            {
                width = getRowWidth(i);
                if (width > result)
                    result = width;
            }
            cachedWidth = result;
        }
        return cachedWidth;
    }
    /**
     * Moves every merge group's indices at or above start by delta, so groups keep pointing at the
     * same cells after an insertion (+1) or removal (-1).
     */
    private void notifyCellsShifted(int start, int delta)
    {
        if (indexLists != null)
        {
            int size = indexLists.size();
            for (int i = 0; i < size; i++)
            {
                (indexLists.get(i)).shiftIndices(start, delta);
            }
        }
    }
    public void addCell(PageLayout cell)
    {
        assert(-1 != insertPosition);
        lastIndex = -1;
        // First cell ever: builds 1x1 structures with the row length stale and leaves append mode
        // off, so later adds join row 0 unless resetForAdd or splitRow turn it back on.
        if (rowCells == null)
        {
            assert(insertPosition == 0);
            int[] dim = new int[] {1, 1};
            rowCells = (int[][])Array.newInstance(int.class, dim);
            minHeights = new int[1];
            rowSpans = new int[1];
            rowHeights = new int[1];
            rowWidths = new int[1];
            rowLengths = new int[1];
            rowLengths[0] = -1;
            rowCount = 1;
            rowCells[0][0] = 0;
            cells = new Vector<PageLayout>();
            cells.add(0, cell);
            cellIndexCache = new int[1];
            cellIndexCache[0] = 0;
            ++insertPosition;
            appendMode = false;
            pendingRow = -1;
            cell.columnCount = 0;
        }
        else if (appendMode)
        {
            // Append mode: the cell becomes a new single-cell row placed just after the row
            // holding cell insertPosition - 1, or as row 0 when inserting at the start.
            int[] newRow;
            int startRow = (insertPosition > 0)
                ? (findRowIndex(insertPosition - 1) + 1) : 0;
            newRow = new int[1];
            // Group indices at or above the insertion point move up by one before the cell enters
            // the vector, matching the positions the cells will have.
            notifyCellsShifted(insertPosition, 1);
            cells.add(insertPosition, cell);
            newRow[0] = insertPosition;
            int[][] newCells = new int[rowCount+1][];
            int[] newHeights = new int[rowCount+1];
            int[] newMinHeights = new int[rowCount+1];
            int[] newSpans = new int[rowCount+1];
            int[] newWidths = new int[rowCount+1];
            int[] newLengths = new int[rowCount+1];
            // Rows before startRow keep their slot and rows from startRow on move down one slot.
            // Every row length is marked stale, and the new row's height, minimum height, span and
            // width start at 0.
            for (int i = 0; i < rowCount; i++)
            {
                if (i < startRow)
                {
                    newCells[i] = rowCells[i];
                    newHeights[i] = rowHeights[i];
                    newMinHeights[i] = minHeights[i];
                    newSpans[i] = rowSpans[i];
                    newWidths[i] = rowWidths[i];
                    newLengths[i] = -1;
                }
                else if (i >= startRow)
                {
                    newCells[i+1] = rowCells[i];
                    newMinHeights[i+1] = minHeights[i];
                    newSpans[i+1] = rowSpans[i]; 
                    newHeights[i+1] = rowHeights[i];
                    newWidths[i+1] = rowWidths[i];
                    newLengths[i+1] = -1;                    
                }
            }
            newCells[startRow] = newRow;
            newLengths[startRow] = -1;
            rowCount++;
            rowCells = newCells;
            rowHeights = newHeights;
            minHeights = newMinHeights;
            rowSpans = newSpans; 
            rowWidths = newWidths;
            rowLengths = newLengths;
            cellIndexCache = new int[cells.size()];
            cell.columnCount = insertPosition;
            // Later rows still hold their old indices; renumbering from startRow rewrites them as
            // consecutive indices from insertPosition and updates each cell's columnCount.
            renumberCells(startRow, 0, insertPosition);
            ++insertPosition;
            appendMode = false;
        }
        else
        {
            // Row mode: the cell joins the row that currently holds insertPosition, or the end of
            // pendingRow when one is set.
            int row = (insertPosition > 0) ? findRowIndex(insertPosition) : 0;
            if (pendingRow != -1)
            {
                row = pendingRow;
                int maxRowCellIndex = rowCells[row].length;
                insertPosition = rowCells[row][maxRowCellIndex - 1] + 1;
            }
            notifyCellsShifted(insertPosition, 1);
            cells.add(insertPosition, cell);
            int count = rowCells[row].length;
            int[] newCells = new int[count+1];
            int j = 0;
            boolean cellFound = false;
            // Builds the widened row. Indices below insertPosition are kept, the slot equal to
            // insertPosition takes the new cell, and everything after moves one slot right with
            // its index plus one; if no slot equals insertPosition the cell goes last. Example:
            // row [0, 1, 2] with insertPosition 1 becomes [0, 1, 2, 3].
            for (int i = 0; i < count; i++)
            {
                if (rowCells[row][i] < insertPosition)
                    newCells[i] = rowCells[row][i];
                else if (rowCells[row][i] == insertPosition)
                {
                    newCells[i] = insertPosition;
                    newCells[i+1] = rowCells[row][i]+1;
                    j = i;
                    cellFound = true;
                }
                else
                   newCells[i+1] = rowCells[row][i]+1;
            }
            if (!cellFound)
            {
                newCells[count] = insertPosition;
                j = count;
            }
            cell.columnCount = insertPosition;
            rowCells[row] = newCells;
            invalidateRowLength(row);
            // Renumbers from the new cell to the end of the table, so rows below also shift by
            // one. Example: rows [0, 1, 2] and [3, 4] with an insert at 1 end as [0, 1, 2, 3] and
            // [4, 5].
            renumberCells(row, j, insertPosition);
            ++insertPosition;
            cellIndexCache = new int[cells.size()];
            
        }
    }
    /**
     * Assigns consecutive indices starting at cellIndex to rowCells, from (row, col) to the end of
     * the table, and to each cell's columnCount, which keeps getCellIndex valid. The cells vector
     * must already be in its final order.
     */
    public void renumberCells(int row, int col, int cellIndex)
    {
        while (row < rowCount)
        {
            int width = rowCells[row].length;
            while (col < width)
            {
                PageLayout cell = cells.get(cellIndex);
                cell.columnCount = rowCells[row][col] = cellIndex;
                col++;
                cellIndex++;
            }
            col = 0;
            row++;
        }
    }
    /**
     * Entry point for inserting one cell: sets the position, whether it opens a new row and an
     * optional target row, adds the cell and marks the table length stale.
     */
    public void resetForAdd(int where, PageLayout cell, 
            boolean append, int pendingRow)
    {
        insertPosition = where;
        appendMode = append;
        this.pendingRow = pendingRow;
        addCell(cell);
        cachedLength = -1;        
    }
    /**
     * Splits the row holding insertPosition into two rows at that cell; row-mode addCell then
     * inserts at the start of the lower row. Cell indices stay unchanged because rows are
     * consecutive. Example: row [3, 4, 5, 6] with insertPosition 5 becomes rows [3, 4] and [5, 6].
     */
    public void splitRow()
    {
        if (insertPosition >= 0)
        {
            int row = findRowIndex(insertPosition);
            assert(-1 != row);
            int rowStart = rowCells[row][0];
            int rowOffset = insertPosition - rowStart;
            // insertPosition at a row's first cell leaves nothing to split; a debug assertion
            // fires and nothing changes.
            if (rowOffset <= 0)
            {
                assert(false);
                return;
            }
            // insertPosition one past the row's last cell can only occur in the last row, because
            // larger indices map to the next row. No split is needed, and append mode makes the
            // next addCell open a new row.
            if (rowOffset == rowCells[row].length)
            {
                appendMode = true;
                return;
            }
            else
                appendMode = false;
            
            int[][] newCells = new int[rowCount+1][];
            int[] newHeights = new int[rowCount+1];
            int[] newMinHeights = new int[rowCount+1];
            int[] newSpans = new int[rowCount+1]; 
            int[] newWidths = new int[rowCount+1];
            int[] newLengths = new int[rowCount+1];   
            // Both halves of the split row get height, minimum height, span and width 0 and a
            // stale length, while the rows below move down one slot with their values.
            for (int i = 0; i < rowCount; i++)
            {
                if (i < row)
                {
                    newCells[i] = rowCells[i];
                    newHeights[i] = rowHeights[i];
                    newMinHeights[i] = minHeights[i];
                    newSpans[i] = rowSpans[i]; 
                    newWidths[i] = rowWidths[i];
                    newLengths[i] = -1;
                }
                else if (i > row)
                {
                    newCells[i+1] = rowCells[i];
                    newMinHeights[i+1] = minHeights[i];
                    newSpans[i+1] = rowSpans[i]; 
                    newHeights[i+1] = rowHeights[i];
                    newWidths[i+1] = rowWidths[i];
                    newLengths[i+1] = -1;
                    
                }
                else
                {
                    newLengths[i] = -1;
                    int[] temp = new int[rowOffset];
                    for (int j = 0; j < rowOffset; j++)
                        temp[j] = rowCells[row][j];
                    newCells[i] = temp;
                    int rest = rowCells[row].length - rowOffset;
                    temp = new int[rest];
                    for (int j=0; j < rest; j++)
                        temp[j] = rowCells[row][j + rowOffset];
                    newCells[i+1] = temp;
                    rowOffset = rest;
                }
            }
            rowCount++;
            rowCells = newCells;
            rowHeights = newHeights;
            minHeights = newMinHeights;
            rowSpans = newSpans;
            rowWidths = newWidths;
            rowLengths = newLengths;
        }
    }
    /**
     * A null position means the start of the table.
     */
    public void setInsertPosition(CellIterator position)
    {
        if (position == null)
            insertPosition = 0;
        else
            insertPosition = position.index;
    }
    /**
     * Finds the cell whose part in this row is taller than height; a merged cell is measured by
     * its group's first cell minus the heights of the group's rows above. Returns the first such
     * cell (the group start for merged cells). If none qualifies, prevCase ends as the earliest of
     * the tallest cells, or stays -1 when no cell has positive height. Example: heights 10, 30 and
     * 20 return the second cell for height 25, and also for height 40 as the tallest.
     */
    private int findCellExceedingHeight(int row, int height)
    {    
        int maxHeight = 0, prevCase = -1;
        int ncell = rowCells[row][0];
        int endCell = (row < (rowCount-1)) ? rowCells[row+1][0] : cells.size();
        while (ncell < endCell)
        {
            PageLayout cell = cells.elementAt(ncell);
            int cellHeight, result = ncell;
            if (cell.hasWrapper())
            {
                result = cell.wrapper.getFirstIndex();
                cell = (PageLayout)cells.get(result);
                int startRow = findRowIndex(result);
                cellHeight = cell.height();
                while (startRow < row)
                    cellHeight -= rowHeights[startRow++];
            }
            else                    
                cellHeight = cell.height();
            if (cellHeight > height)
                return (result);
            else if (cellHeight > maxHeight)
                maxHeight = cellHeight;
            else
                result = prevCase;
            ncell++;
            prevCase = result;
        }
        return prevCase;
    }
    /**
     * Moves vertically from the cell by offset._value and returns the cell landed on, or null past
     * either end of the table. Going down, the distance is counted from the top of the cell's row
     * as the cell's height plus the offset; whole rows are skipped while they fit, and offset
     * receives the depth inside the landing row. Example: a cell 40 high in a row 50 high with
     * offset 30 gives remaining 70; that row is skipped, leaving 20 in the next one. peek changes
     * the iterator's state.
     */
    public LayoutIterator moveByHeight(CellIterator cell, IntRef offset)
    {
        PageLayout c = (PageLayout)cell.peek();
        int row = getRowIndex(cell);
        assert(row != -1);
        int y = c.height();
        if (offset._value >= 0)
        {
            int remaining = y + offset._value;
            while (row < rowCount)
            {
                y = rowHeights[row];
                if (y > remaining)
                    break;
                row++;
                remaining -= y;
            }
            if (row == rowCount)
                return null;
            // calculate the cell position after moving
            y = findCellExceedingHeight(row, remaining);
            // A -1 from the search falls back, after a debug assertion, to the first cell of the
            // following row (its group start if merged), or to null in the last row.
            if (-1 == y)
            {
                assert(false);
                if ( row == rowCount - 1 )
                    return null;
                int startCol = rowCells[row+1][0];
                c = (PageLayout)cells.get(startCol);
                if (c.hasWrapper())
                    startCol = c.wrapper.getFirstIndex();
                y = startCol;
            }
            offset._value = remaining;
            return new CellIterator(y);
        }
        // Going up, the distance is counted upward from the top of the cell's row. Rows that fit
        // are skipped, the target is the cell reaching past the remaining depth measured from the
        // landing row's top, and offset receives -remaining. Example: offset -70 with rows above
        // 50 and 60 high skips the 50 row, leaves 20, and looks for a cell taller than 40.
        int rowHeight = -offset._value;
        int remaining = rowHeight;
        row--;
        while (row >= 0)
        {
            rowHeight = rowHeights[row];
            if (rowHeight > remaining)
                break;
            row--;
            remaining -= rowHeight;
        }
        if (row < 0 || rowHeight <= remaining)
            return null;
        // calculate the cell position after moving
        y = findCellExceedingHeight(row, rowHeight - remaining);
        // Upward fallback: the first cell of the preceding row (its group start if merged), or
        // null in row 0.
        if (-1 == y)
        {
            assert(false);
            if ( row == 0 )
                return null;
            y = rowCells[row-1][0];
            c = (PageLayout)cells.get(y);
            if (c.hasWrapper())
                y = c.wrapper.getFirstIndex();
        }
        offset._value = -remaining;
        return new CellIterator(y);
    }    
    public int sumRowHeightsFrom(int start)
    {
        int result = 0;
        for (int i = start; i < rowCount; i++)
            result += rowHeights[i];
        return result;
    }
    /**
     * Heights of all rows above start.
     */
    public int sumPrecedingRowHeights(int start)
    {
        int result = 0;
        for (int i = start - 1; i >= 0; i--)
            result += rowHeights[i];
        return result;
    }
    /**
     * First row from start where the running height passes y, or rowCount when the rows from start
     * never get past y.
     */
    public int findRowForHeight(int start, int y)
    {
        int result = 0;
        
        int i;
        for (i = start; i < rowCount; i++)
        {
            result += rowHeights[i];
            if (result > y)
                break;
        }
        return i;
    }
    /**
     * Heights of the cell's row and every row below, minus the cell's own height. A merged cell
     * subtracts its height only when the iterator sits at its group's first index. peek changes
     * the iterator's state.
     */
    public int getHeightAfter(CellIterator cell)
    {
        int result = 0;
        
        int row = getRowIndex(cell);
        for (int i = row; i < rowCount; i++)
            result += rowHeights[i];
        PageLayout c = (PageLayout)cell.peek();
        if (c.hasWrapper())
        {
            if (cell.index == c.wrapper.getFirstIndex())
                result -= c.height();
        }
        else
            result -= c.height();
        return result;        
    }
    /**
     * Same sum as sumPrecedingRowHeights for the iterator's row.
     */
    public int getHeightBefore(CellIterator cell)
    {
        int result = 0;
        
        int row = getRowIndex(cell);
        for (int i = row - 1; i >= 0; i--)
            result += rowHeights[i];
        return result;
    }
    /**
     * Left x of cell end within row start: the widths of the row's cells from its first index up
     * to end - 1, with each merged cell counted at its group's first cell width. The start
     * parameter is reused to hold the group start. Example: a row starting at 4 with widths 100
     * and 50 and end 6 gives 150.
     */
    public int sumCellWidths(int start, int end)
    {
        int result = 0, max = rowCells[start][0];
        while (max < end)
        {
            PageLayout cell = (PageLayout)cells.get(max++);
            if (cell.hasWrapper())
            {
                start = cell.wrapper.getFirstIndex();
                if (start != (max - 1))
                    cell = (PageLayout)cells.get(start);
            }
            result += cell.width();
        }
        return result;
    }
    /**
     * Smallest run of cell indices covering the cell's row and every row of any merge group that
     * crosses it. Whenever a group in [lo, hi] starts above lo or ends past hi, the bound moves to
     * the start or end of that row and the scan restarts, until a full pass changes nothing.
     * Example: rows [0,1], [2,3], [4,5] with cells 1, 3 and 5 merged, starting from cell 3, give 0
     * and 5.
     */
    public void getRowBounds(CellIterator cell, IntRef start, IntRef end)
    {
        int row = getRowIndex(cell);
        int lo = rowCells[row][0];
        int hi = cells.size()-1;
        if (row < rowCount-1)
            hi = rowCells[row+1][0] - 1;
        boolean rowSpanFound = true;
        while (rowSpanFound)    
        {
            rowSpanFound = false;
            for (int i = lo; i <= hi; i++)
            {
                PageLayout c = (PageLayout)cells.elementAt(i);
                int result;
                if (c.hasWrapper())
                {
                    if ((result=c.wrapper.getFirstIndex()) < lo)
                    {
                        rowSpanFound = true;
                        row = findRowIndex(result);
                        lo = rowCells[row][0];
                    }
                    if ((result = c.wrapper.getLastIndex()) > hi)
                    {
                        rowSpanFound = true;
                        row = findRowIndex(result);
                        if (row < (rowCount-1))
                            hi = rowCells[row+1][0] - 1;
                        else
                            hi = cells.size() - 1;
                    }
                    if (rowSpanFound)
                        break;
                }
            }
        }
        start._value = lo;
        end._value = hi;
    }
    public CellIterator positionAt(int index)
    {
        return new CellIterator(index);
    }
    /**
     * Rebuilds vertical merge groups from document cell properties, visiting cells row by row.
     * When property 519 is set, value 0 starts a group for a cell that has none, and value 1 below
     * the first row adds the cell to the group of the matching cell in the previous row. The match
     * lines up running sums of property 503 (w) or property 501 (s) against the previous row's
     * starts.
     */
    public void updateCellMerges(int offset, int textEndOffset,
                                 DocumentModelCore p)
    {
        
        // Fixed 64-entry buffers for per-row start positions; prev and cur are swapped after every
        // row.
        int wEqualLength = 64, sEqualLength = 64;
        // start positions (by width and by span) of the cells of the previous and the current row
        int[] prevEqualWEnd = new int[wEqualLength];
        int[]prevEqualSEnd = new int[sEqualLength];
        int[] curEqualWEnd = new int[wEqualLength];
        int[] curEqualSEnd = new int[sEqualLength];
        PageLayout cell;
        ElementProperties cellProps;
        int cellId;
        IntProperty mergeProp;
   
        for (int i = 0; i < rowCells.length; )
        {
            // w, s: position of the cell in the row; wIndex, sIndex: matching cell of the previous row
            int w = 0, s = 0, wIndex = 0, sIndex = 0;
            for (int j = 0; j < rowCells[i].length; j++)
            {
                cellId = rowCells[i][j];
                cell = (PageLayout)cells.get(cellId);
                // Each cell's properties are read at offset, which then advances by the cell's
                // length, so every read lands at that cell's text start.
                cellProps = p.getElementProperties(offset, textEndOffset,
                                             ElementPropertiesType.cellProperties);
                offset += cell.length();
                mergeProp = (IntProperty)cellProps.getPropertyIfSet(519);
                if (mergeProp != null)
                {    
                    if (mergeProp.getValue() == 1 && i > 0)
                    {
                        int prevIndex, prevStart;
                        PageLayout prevCell;
                        // Prefers the previous-row cell aligned by w, then the one aligned by s,
                        // and falls back to the same position j; the assertions check that the
                        // chosen cell starts where this one does.
                        if (wIndex != -1)
                        {
                            assert(prevEqualWEnd[wIndex] == w);
                            prevStart = wIndex;
                        }
                        else if (sIndex != -1)
                        {
                            assert(prevEqualSEnd[sIndex] == s);
                            prevStart = sIndex;
                        }
                        else
                            prevStart = j;
                        // A previous row too short for prevStart joins nothing, and a debug
                        // assertion fires.
                        if (prevStart < rowCells[i-1].length)
                        {
                            prevIndex = rowCells[i-1][prevStart];
                            prevCell = (PageLayout)cells.get(prevIndex);
                            assert(!cell.hasWrapper() || cell.wrapper == prevCell.wrapper);
                            // Only a cell without a group joins, and only when the previous-row
                            // cell has one.
                            if ((cell.wrapper == null) && (prevCell.wrapper != null))
                            {
                                cell.wrapper = prevCell.wrapper;
                                cell.wrapper.addIndex(cellId);
                            }                     
                        }
                        else
                            assert(false);
                    }
                    else if (mergeProp.getValue() == 0 && cell.wrapper == null)
                    {
                        cell.wrapper = addIndexList(cellId);
                    }
                }

                // Records this cell's start before its own amount is added.
                curEqualWEnd[j] = w;
                if (w >= 0)
                {
                    WidthProperty widthProp = (WidthProperty)cellProps.getPropertyIfSet(503);
                    // Only property 503 of type 2 is summed; any other value stops w alignment (w
                    // and wIndex become -1) for the rest of the row. After the add, w is the next
                    // cell's start, and wIndex moves to the next previous-row cell once w passes
                    // the current one's start. Example: previous starts 0 and 100 and a first cell
                    // adding 100 give w 100 and wIndex 1, so the second cell matches previous cell
                    // 1.
                    if (widthProp != null && widthProp.getType() == 2)
                    {
                        w += widthProp.getValue();
                        if (wIndex != -1 && w > prevEqualWEnd[wIndex])
                        {
                            wIndex++;
                            if (prevEqualWEnd[wIndex] == -1)
                                wIndex = -1;
                        }                        
                    }
                    else
                    {
                        w = -1;
                        wIndex = -1;
                    }
                }         
                curEqualSEnd[j] = s;
                if (s >= 0)
                {
                    // s adds property 501, or 1 when it is not set, and moves sIndex the same way.
                    s += cellProps.getPropertyValue(501, 1);
                    if (sIndex != -1 && s > prevEqualSEnd[sIndex])
                    {    
                        sIndex++;
                        if (prevEqualSEnd[sIndex] == -1)
                            sIndex = -1;
                    }  
                }
            }                
            i++;
            // Swaps buffers so prev holds this row's starts and the old prev array is reused for
            // the next row.
            int[] prevEqualAux = prevEqualWEnd;
                        
            prevEqualWEnd = curEqualWEnd;
            curEqualWEnd = prevEqualAux;

            prevEqualAux = prevEqualSEnd;
            prevEqualSEnd = curEqualSEnd;
            curEqualSEnd = prevEqualAux;
        }
    }
    /**
     * Range between two corner cells given in either order.
     */
    public CellRange createRange(PageLayout cell1, PageLayout cell2)
    {
        return new CellRange(getCellIndex(cell1), getCellIndex(cell2));
    }
    /**
     * Whether index lies in the selection spanned by the corners start and end: the same cell, the
     * stretch between them in one row, or, for several rows, any cell in a row between the corners
     * whose horizontal span overlaps [min, max). Example: start at x 100 width 100 in row 0 and
     * end at x 0 width 100 in row 2 give min 0 and max 200, so a row-1 cell at x 150 width 50 is
     * inside.
     */
    public boolean isCellInRange(int start, int end, int index)
    {
        boolean result;
        if (start == end)
            result = (index == start);
        else
        {
            int startRow, endRow;

            startRow = findRowIndex(start);
            endRow = findRowIndex(end);
            int newRow = findRowIndex(index);
            if (newRow < startRow)
                result = false;
            else if (newRow > endRow)
                result = false;
            else if (startRow == endRow)
            {
                if (index < start)
                    result = false;
                else
                    result = (index <= end);
            }
            else
            {
                int startX = sumCellWidths(startRow, start);
                int endX = sumCellWidths(endRow, end);
                int min, max;
                
                min = endX < startX ? endX : startX;
                max = endX + cells.get(end).width();
                int rightEdge = startX + cells.get(start).width();
                max = rightEdge > max ? rightEdge : max;
                int newX = sumCellWidths(newRow, index);
                if (newX >= max)
                    result = false;
                else
                    result = ((newX + (cells.get(index).width())) > min);
            }
        }
        return result;
    }
    /**
     * Null for a null cell.
     */
    public CellIterator getPositionOf(PageLayout cell)
    {
        return (cell == null) ? null : 
                     new CellIterator(getCellIndex(cell));
    }
    public PageLayout getCell(int index)
    {
        return cells.get(index);
    }
    /**
     * True when the cell, or its group's first index for a merged cell, lies in row 0 of the
     * table.
     */
    public boolean isFirstInRowAt(PageLayout cell, int index)
    {
        if (cell.hasWrapper())
            index = cell.getWrapperStart();
        return (findRowIndex(index) == 0);
    }
    public boolean isFirstCell(PageLayout cell)
    {
        return isFirstInRowAt(cell, getCellIndex(cell));
    }
    /**
     * False past the last cell; otherwise it peeks, which changes the iterator's state, and tests
     * for row 0.
     */
    public boolean isFirstPosition(CellIterator i)
    {
        boolean result = false;
        if (i.hasNext())
        {
            int index = i.index;
            PageLayout cell = (PageLayout)i.peek(); 
            result = isFirstInRowAt(cell, index);
        }
        return result;
    }
    /**
     * True when the cell, or its group end for a merged cell, lies in the table's last row.
     */
    public boolean isLastInRowAt(PageLayout cell, int index)
    {
        if (cell.hasWrapper())
            index = cell.getWrapperEnd();
        return (findRowIndex(index) == (rowCount - 1));
    }
    public boolean isLastCell(PageLayout cell)
    {
        return isLastInRowAt(cell, getCellIndex(cell));
    }
    /**
     * False past the last cell; otherwise it peeks and tests for the last row.
     */
    public boolean isLastPosition(CellIterator i)
    {
        boolean result = false;
        if (i.hasNext())
        {
            int index = i.index;
            PageLayout cell = (PageLayout)i.peek(); 
            result = isLastInRowAt(cell, index);
        }
        return result;
    }
    public int getRowsCount()
    {
        return rowCount;
    }
    public void setSelectionEnd(int end)
    {
        selectionEnd = end;
    }
    public int getSelectionLength()
    {
        return (selectionEnd - selectionStart);
    }
    public void setSelectionStart(int start)
    {
        selectionStart = start;
    }
    public int getLastIndex()
    {
        return lastIndex;
    }
    public void setLastIndex(int last)
    {
        lastIndex = last;
    }
    public BorderProperty getBorderTop() 
    {
        return borderTop;
    }

    public void setBorderTop(BorderProperty borderTop) 
    {
        this.borderTop = borderTop;
    }

    public BorderProperty getBorderBottom() 
    {
        return borderBottom;
    }

    public void setBorderBottom(BorderProperty borderBottom)
    {
        this.borderBottom = borderBottom;
    }

    public BorderProperty getBorderLeft()
    {
        return borderLeft;
    }

    public void setBorderLeft(BorderProperty borderLeft)
    {
        this.borderLeft = borderLeft;
    }

    public BorderProperty getBorderRight() 
    {
        return borderRight;
    }

    public void setBorderRight(BorderProperty borderRight)
    {
        this.borderRight = borderRight;
    }  

    /**
     * rowSpans keeps one entry per row through every resize, and new rows start at 0.
     */
    public void setRowSpan(int row, int span)
    {
        rowSpans[row] = span;
    }
    
    public int getRowSpan(int row)
    {
        return rowSpans[row];
    }
    
    public int getCellCount()
    {
        return cells.size();
    }
    
    public int getRemovedHeight()
    {
        return removedHeight;
    }
    
    public void clearRemovedHeight()
    {
        removedHeight = 0;
    }
    
    /**
     * Sorted cell indices of one vertical merge group, shared as the wrapper of every member cell;
     * the first and last entries act as the group's first and last cells.
     */
    public class IndexList
    {
        protected Vector<Integer> indices = new Vector<Integer>();
        
        public IndexList(int index)
        {
            indices.add(Integer.valueOf(index));
        }
        /**
         * Inserts at the first position holding a value at or above index, or appends when every
         * entry is smaller.
         */
        public void addIndex(int index)
        {
            int i = binarySearchIndex(index);
            if (i == -1)
                indices.add(Integer.valueOf(index));
            else
                indices.insertElementAt(index, i);
        }
        public int getFirstIndex()
        {
            Integer n = indices.get(0);
            return n.intValue();
        }
        public int getLastIndex()
        {
            Integer n = indices.get(indices.size() - 1);
            return n.intValue();
        }
        /**
         * Returns a position whose entry is at or above index, checking the lower position first
         * once the range narrows to two entries, or -1 when every entry is smaller. It needs a
         * non-empty list: the constructor adds one entry and nothing in this class removes any.
         * Example: [2, 5, 9] with index 6 probes 5, narrows to positions 1 and 2, and returns 2.
         */
        private int binarySearchIndex(int index)
        {
            int result;
            
            int size = indices.size();
            int lo = 0;
            int hi = size - 1;
            int midLo = 0;
            while (true)
            {
                if ((hi - lo) <=  1)
                {
                    int val = (indices.get(lo)).intValue();
                    if (val >= index)
                    {
                        result = lo;
                        break;
                    }
                    val = (indices.get(hi)).intValue();
                    if (val >= index)
                    {
                        result = hi;
                        break;
                    }
                    result = -1;
                    break;
                }
                int probe = (hi + lo) / 2;
                Integer n = indices.get(probe);
                int val = n.intValue();
                // The probe is past index, so hi drops to it while lo and midLo swap, putting lo
                // back on the earlier lower bound.
                if (val > index)
                {
                    hi = probe;
                    probe = lo;
                    lo = midLo;
                    midLo = probe;
                }
                else if (val < index)
                {
                    lo = probe;
                    midLo = probe;
                }
                else
                {
                    result = probe;
                    break;
                }
                if (midLo >= hi)
                {
                    n = indices.get(lo);
                    val = n.intValue();
                    result = (val >= index) ? lo : lo + 1;
                    break;
                }
            }
            return result;
        }
        /**
         * True only when the search lands on an entry equal to index.
         */
        public boolean containsIndex(int index)
        {
            boolean result;
            
            int pos = binarySearchIndex(index);
            if (pos < 0 || pos >= indices.size())
                result = false;
            else
            {
                Integer n = indices.get(pos);
                int val = n.intValue();
                result = (val == index);
            }
            return result;
        }
        /**
         * Adds offset to each entry from the first one at or above startIndex, and does nothing
         * when every entry is smaller. Example: [2, 5, 9] shifted at 5 by 1 becomes [2, 6, 10].
         */
        protected void shiftIndices(int startIndex, int offset)
        {
            int i = binarySearchIndex(startIndex);
            if (-1 != i)
            {
                int size = indices.size();
                for (; i < size; i++)
                {
                    Integer n = indices.get(i);
                    indices.set(i, n.intValue() + offset);
                }
            }
        }
    }
    
    /**
     * Walks the cells of a rectangular selection: each row from startRow to endRow, limited to the
     * horizontal span from rangeStartX to rangeEndX. After each advance, it reports the visited
     * cell's text offset and length.
     */
    public class CellRange
    {
        private int textOffset, _textLength;
        private int startRow, endRow;
        private int rangeStartX, rangeEndX;
        private int currentTextOffset;
        private int currentCell, currentX;

        /**
         * Puts the lower index first. The left edge is the smaller left x of the two corners and
         * the right edge the larger right x, and the walk starts at the cell covering the left
         * edge in the first row, with that cell's text offset.
         */
        CellRange(int start, int end)
        {
            if (end < start)
            {
                int max = start;
                start = end;
                end = max;
            }
            startRow  = findRowIndex(start);
            endRow = findRowIndex(end);
            int startX = sumCellWidths(startRow, start);
            int endX = sumCellWidths(endRow, end);
            int endRight = startX + cells.get(start).width();
            int newEndRight = endX + cells.get(end).width();
            rangeStartX = startX < endX ? startX : endX;
            rangeEndX = newEndRight > endRight ? 
                              newEndRight : endRight;
            IntRef currentXHolder = new IntRef();
            currentCell = findCellIndexAt(startRow, rangeStartX, currentXHolder);
            currentX = currentXHolder._value;
            currentTextOffset = getCellTextOffset(currentCell);
        }
        /**
         * True while rows remain and the walk has not reached the right edge.
         */
        public boolean hasNext()
        {
            return (startRow <= endRow && currentX < rangeEndX);
        }
        /**
         * Records the current cell's text offset and length, then moves right. It moves to the
         * next row's cell at rangeStartX once currentX reaches rangeEndX or the walk has passed
         * the row's last cell. The loop repeats when the recorded cell was a later member of a
         * merge group, or after a row change where the previous step had already entered the new
         * row, so the reported values are the last ones recorded.
         */
        public void advance()
        {
            boolean cell1stWasWrapper, wrapperWasFirst;
            do
            {
                PageLayout cell = cells.get(currentCell);
                int index;
                if (cell.hasWrapper())
                {
                    index = cell.getWrapperStart();
                    cell1stWasWrapper = index != currentCell;                 
                }
                else 
                {
                    cell1stWasWrapper = false;
                    index = currentCell;
                }
                textOffset = currentTextOffset;
                _textLength = cell.length();
                currentTextOffset += _textLength;
                // A merged cell advances currentX by its group's first cell width.
                currentX += cells.get(index).width();
                int lastCellIndex = getLastCellIndex(startRow);
                if (currentX < rangeEndX && (currentCell <= lastCellIndex))
                {
                    currentCell++;
                    wrapperWasFirst = false;
                }
                else    
                {
                    startRow++;
                    if (startRow > endRow)
                        return;
                    int lastCell = currentCell;
                    int startAdvance = currentCell + 1;
                    IntRef holders = new IntRef();
                    currentCell = findCellIndexAt(startRow, rangeStartX, holders);
                    currentX = holders._value;
                    // When lastCell already lies inside the new row, the last step crossed the row
                    // end: its length is taken back and no skipped lengths are added. Otherwise,
                    // the lengths of cells from just after lastCell up to the new cell are added.
                    if (lastCell >= getFirstCellIndex(startRow))
                    {
                        currentTextOffset -= _textLength;
                        startAdvance = currentCell;
                        wrapperWasFirst = true;
                    }
                    else
                        wrapperWasFirst = false;
                    while (startAdvance < currentCell)
                        currentTextOffset += ((PageLayout)cells.get(startAdvance++)).length();
                }
            } while (cell1stWasWrapper || wrapperWasFirst);
        }
        public int getTextOffset()
        {
            return textOffset;
        }
        public int getTextLength()
        {
            return _textLength;
        }
    }
    
    /**
     * Cursor over cells, backed by a ListIterator on the cell vector; most methods synchronize on
     * the owning table. index is the next cell's position. textOffset starts as the text start of
     * the cell at index and afterwards follows the cell last returned. The length of a cell
     * returned by next waits in lastLength and is added to textOffset only on the following move.
     */
    public class CellIterator implements LayoutIterator
    {
        private ListIterator<PageLayout> cellIterator;
        protected int index, lastLength, textOffset, _textLength;
        /**
         * state is 0 before any move, 1 after next and 2 after peek or previous; lastAccessed is
         * the index of the cell last returned or peeked, used by remove and the adjust methods.
         */
        private int state = 0, lastAccessed = -1;
        
        protected CellIterator(int index)
        {
            synchronized (TableGrid2.this)
            {
                this.index = index;
                cellIterator = cells.listIterator(index);
                textOffset = getCellTextOffset(index);
                state = 0;
                lastLength = 0;
            }
        }
        /**
         * Takes the text offset as given instead of recomputing it.
         */
        protected CellIterator(int index, int offset)
        {
            synchronized (TableGrid2.this)
            {
                this.index = index;
                cellIterator = cells.listIterator(index);
                textOffset = offset;
                state = 0;
                lastLength = 0;
            }
        }
        /**
         * The copy keeps index and textOffset but starts with state 0 and no pending length.
         */
        @Override
        public LayoutIterator relocate()
        {
            return new CellIterator(this.index, this.textOffset);
        }
        @Override
        public int getTextOffset()
        {
            return textOffset;
        }
        public int getTextLength()
        {
            return _textLength;
        }
        /**
         * After next, the returned cell sits at index - 1; after peek or previous, it sits at
         * index. Throws before any move.
         */
        @Override
        public int getYOffset()
        {
            if (state == 0)
                throw new IllegalStateException();
            return (state == 1) ? getCellYOffset(index - 1) :
                getCellYOffset(index);
        }
        /**
         * Called after the last accessed cell changed size: a height change recomputes its row's
         * height, and a width change marks the row width stale.
         */
        @Override
        public void adjustHeight(int wChanged, int hChanged)
        {
            int row = findRowIndex(lastAccessed);

            if (row >= 0)
            {
                if (hChanged != 0)
                    computeRowHeight(row);
                if (wChanged != 0)
                    invalidateRowWidth(row);
            }
        }
        @Override
        public void add(LayoutElement o)
        {
            addElement (o);
        }
        /**
         * Cells cannot be inserted through the iterator.
         */
        public void addElement(LayoutElement e)
        {
            throw new UnsupportedOperationException();
        }
        @Override
        public boolean hasNext()
        {
            return cellIterator.hasNext();
        }
        @Override
        public boolean hasPrevious()
        {
            return cellIterator.hasPrevious();
        }
        /**
         * Refreshes the returned cell's columnCount and adds the previous cell's pending length to
         * textOffset. Example: starting at cell 2 with lengths 4 and 6 for cells 2 and 3, the
         * first call leaves textOffset at cell 2's start and the second adds 4.
         */
        public LayoutElement nextCell()
        {
            synchronized (TableGrid2.this)
            {
                PageLayout result = cellIterator.next();
                result.columnCount = index;
                lastAccessed = index++;
                
                textOffset += lastLength;
                _textLength = lastLength = result.length();
                state = 1;
                
                return result;
            }            
        }
        @Override
        public LayoutElement next()
        {
            return nextCell();
        }
        /**
         * Returns the cell at index without moving the ListIterator, but it flushes the pending
         * length into textOffset and sets state 2 and lastAccessed, so callers such as
         * moveByHeight and isFirstPosition change the iterator's state.
         */
        @Override
        public LayoutElement peek()
        {
            textOffset += lastLength;            
            lastLength = 0;
            PageLayout result = (PageLayout)cells.get(index);
            result.columnCount = index;
            lastAccessed = index;
            state = 2;
            return result;
        }
        @Override
        public int nextIndex()
        {
            return index;
        }
        /**
         * Steps back and leaves textOffset at the returned cell's start: the pending length is
         * added first, then the returned cell's length is subtracted. Example: after next returned
         * cell 3, previous returns cell 3 again, and textOffset ends at its start.
         */
        public LayoutElement previousCell()
        {
            synchronized (TableGrid2.this)
            {
                PageLayout result = (PageLayout)cellIterator.previous();
                result.columnCount = --index;
                lastAccessed = index;
                textOffset += lastLength;            
                _textLength = lastLength = result.length();
                textOffset -= lastLength;            
                lastLength = 0;
                
                state = 2;
                return result;
            }
        }
        @Override
        public LayoutElement previous()
        {
            return previousCell();
        }
        @Override
        public int previousIndex()
        {
            return index - 1;
        }
        /**
         * Removes the cell last returned by next or previous from the vector and from its row. A
         * row left empty is dropped from all six per-row arrays, and its height is added to
         * removedHeight. Then the caches reset, index steps back, group indices above the removed
         * position drop by one, and every later cell is renumbered.
         */
        @Override
        public void remove()
        {
            synchronized (TableGrid2.this)
            {
                int row = findRowIndex(lastAccessed);
                int rowOffset = lastAccessed - rowCells[row][0];
                boolean rowRemoval = rowCells[row].length == 1;
                cellIterator.remove();
                if (rowRemoval)
                {
                    int[] newHeights = new int[rowCount-1];
                    int[] newMinHeigths = new int[rowCount-1];
                    int[][] newCells = new int[rowCount-1][];
                    int[] newSpans = new int[rowCount-1];
                    int[] newWidths = new int[rowCount-1];
                    int[] newLengths = new int[rowCount-1];
                    for (int i = 0; i < rowCount; i++)
                    {
                        if (i < row)
                        {
                            newCells[i] = rowCells[i];
                            newHeights[i] = rowHeights[i];
                            newMinHeigths[i] = minHeights[i];
                            newSpans[i] = rowSpans[i];
                            newWidths[i] = rowWidths[i];
                            newLengths[i] = -1;
                        }
                        else if (i > row)
                        {
                            newCells[i-1] = rowCells[i];
                            newMinHeigths[i-1] = minHeights[i];
                            newSpans[i-1] = rowSpans[i];
                            newHeights[i-1] = rowHeights[i];
                            newWidths[i-1] = rowWidths[i];
                            newLengths[i-1] = -1;
                        }
                    }
                    rowCount--;
                    // Reads the old rowHeights, so it must run before that array is replaced
                    // below.
                    removedHeight += rowHeights[row];
                    rowCells = newCells;
                    rowHeights = newHeights;
                    minHeights = newMinHeigths;
                    rowSpans = newSpans;
                    rowWidths = newWidths;
                    rowLengths = newLengths;
                }
                else
                {
                    // Copies the entries before rowOffset; entries from rowOffset on are
                    // overwritten by the renumberCells call below, which assigns consecutive
                    // indices starting at lastAccessed.
                    int[] newCells = new int[rowCells[row].length-1];
                    for (int j = 0; j < newCells.length; j++)
                    {
                        if (j < rowOffset)
                            newCells[j] = rowCells[row][j];
                        else if (j > rowOffset)
                            newCells[j-1] = rowCells[row][j];
                    }
                    rowCells[row] = newCells;
                    // The row's cached length drops by lastLength, the pending length of the cell
                    // last returned by next.
                    rowLengths[row] -= lastLength;
                }
                cellIndexCache = new int[cells.size()];
                cachedLength = -1;
                lastIndex = -1;
                index--;
                notifyCellsShifted(index, -1);
                renumberCells(row, rowOffset, lastAccessed);
            }
        }
        @Override
        public void set(LayoutElement o)
        {
            setElement(o);
        }
        /**
         * Replaces the cell last returned by the ListIterator. After next, the replaced cell is at
         * index - 1, and the length difference is added to textOffset and cachedLength. Throws
         * before any move.
         */
        public void setElement(LayoutElement e)
        {
            synchronized (TableGrid2.this)
            {
                if (state == 0)
                    throw new IllegalStateException();
                if (state == 1)
                {
                    PageLayout prev = cells.get(index - 1);
                    int lengthDelta = e.length() - prev.length();
                    textOffset += lengthDelta;
                    cachedLength += lengthDelta;
                }
                cellIterator.set((PageLayout)e);
            }
        }
        /**
         * Call after a cell's text length changed by lengthDiff: it marks that cell's row length
         * stale, recomputes textOffset from the table for index, and shifts cachedLength.
         */
        @Override
        public void adjustLength(int lengthDiff)
        {
            synchronized (TableGrid2.this)
            {
                int row = findRowIndex(lastAccessed);
                if (row >= 0)
                    invalidateRowLength(row);
                textOffset = getCellTextOffset(index);
                cachedLength += lengthDiff;
            }
        }
    }
    
}
