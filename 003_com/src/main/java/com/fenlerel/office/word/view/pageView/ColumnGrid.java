/*
 * Tracks one section's column layout along with the objects placed in it, and keeps both in step
 * as text is inserted or deleted. Column 0 lives in startPos and firstWidth, and later columns
 * live in the parallel columnStarts and columnWidths arrays, where -1 marks an unset start or
 * width. Floating objects sit in front and back lists kept sorted by z-index. Row entries sit in
 * per-row lists, split by isFlagged into rowObjects and pageRowObjects, and an empty row is held
 * as a null slot so row indices stay fixed. insertAt and removeAt route through shiftPositions,
 * which moves column starts and then every float and row entry, dropping objects swallowed by a
 * deletion; lists left empty are often set back to null, so readers must handle null.
 */
package com.fenlerel.office.word.view.pageView;

import java.util.ArrayList;

public class ColumnGrid {
    /**
     * Start position of column 0; -1 means the whole grid is unset, which isUnset tests.
     */
    public int startPos;
    /**
     * Width of column 0; the widths of later columns are in columnWidths at index column-1.
     */
    public int firstWidth;

    /**
     * Starts of columns 1..n, so columnStarts[i] belongs to column i+1; null means only column 0
     * exists. An entry of -1 marks an unset column, which the lookups step back over.
     */
    public int[] columnStarts;
    /**
     * Widths parallel to columnStarts, with the same index shift and -1 for unset.
     */
    public int[] columnWidths;

    /**
     * Kept in ascending _zIndex order by insertByZIndex; set to null rather than left as an empty
     * list by most removal paths.
     */
    public ArrayList<PositionedObject> frontFloats;
    public ArrayList<PositionedObject> backFloats;

    /**
     * Entries with isFlagged false, grouped by row index; a null slot is a row with no entries,
     * and each row is kept sorted by position by addInlineObject.
     */
    public ArrayList<ArrayList<TextEntry>> rowObjects;
    /**
     * Same layout as rowObjects but for entries with isFlagged true.
     */
    public ArrayList<ArrayList<TextEntry>> pageRowObjects;

    /**
     * Returns null both for a missing list and for an empty row slot. An index past the end trips
     * the assertion when assertions are enabled and otherwise also yields null.
     */
    private ArrayList<TextEntry> getRow(ArrayList<ArrayList<TextEntry>> arrayList, int rowIndex)
    {
        ArrayList<TextEntry> row = null;
        if (arrayList != null)
            if (rowIndex < arrayList.size())
                row = arrayList.get(rowIndex);
            else
                assert false;
        return row;
    }

    private static void removeById(int id, ArrayList<PositionedObject> frontFloats)
    {
        // Scans from the end and stops after the first hit, so at most one entry is removed: the
        // last one in list order with that id.
        for (int i=frontFloats.size()-1; i>=0; i--)
            if (frontFloats.get(i)._id == id)
            {
                frontFloats.remove(i);
                break;
            }
    }

    private void insertByZIndex(PositionedObject obj, ArrayList<PositionedObject> objects)
    {
        // We want to keep the list sorted by ZIndex.
        int lastIndex = objects.size();
        // Stops at the first entry whose z-index is not lower, so a new object goes before
        // existing ones with an equal z-index; example: z-indexes [1, 3, 3, 5] and a new 3 give ix
        // = 1.
        int ix = 0;
        while (ix < lastIndex) {
            if (objects.get(ix)._zIndex < obj._zIndex)
                ix++;
            else
                break;
        }
        objects.add(ix, obj);
    }

    /**
     * Removes floats whose _textPos lies in the inclusive range [startPos, endPos] and reports
     * whether anything went; a null list is left alone and reports false.
     */
    private static boolean removeInRange(ArrayList<PositionedObject> frontFloats, int startPos, int endPos)
    {
        boolean modified = false;
        if (frontFloats != null)
        {
            // The range 0..Integer.MAX_VALUE covers every position, so the list is simply cleared.
            if (startPos == 0 && endPos == Integer.MAX_VALUE)
            {
                modified = (frontFloats.size() > 0);
                frontFloats.clear();
            }
            else
            {
                // Walks backwards so removing index i does not shift the entries still to be
                // visited.
                for (int i=frontFloats.size()-1; i>=0; i--)
                    if (frontFloats.get(i)._textPos >= startPos && frontFloats.get(i)._textPos <= endPos)
                    {
                        frontFloats.remove(i);
                        modified = true;
                    }
            }
        }
        return modified;
    }

    /**
     * Applies an insertion (delta > 0) or a deletion (delta < 0) at pos to every row entry. On
     * deletion, entries in [pos, pos - delta) are removed and later ones move back; example: pos
     * 10 and delta -5 remove positions 10 to 14 and move 15 to 10. Returns true only if an entry
     * was removed.
     */
    private boolean shiftRows(int pos, int delta, ArrayList<ArrayList<TextEntry>> rowObjects)
        {
        boolean removed = false;
        boolean haveRows = false;
        if (rowObjects != null)
        {
            for (int i=rowObjects.size()-1; i>=0; i--)
            {
                ArrayList<TextEntry> row = rowObjects.get(i);
                if (row != null)
                {
                    for (int j=row.size()-1; j>=0; j--)
                    {
                        TextEntry lobj = row.get(j);
                        int curPos = lobj.getPosition();
                        // On insertion an entry exactly at pos also moves forward, because the new
                        // text lands before it.
                        if (delta > 0)
                        {
                            if (curPos >= pos)
                                lobj.setPosition(curPos + delta);
                        }
                        else
                        {
                            if (curPos >= pos)
                                if (curPos < pos - delta)
                                {
                                    // Remove this object
                                    row.remove(j);
                                    removed = true;
                                }
                                else
                                    // Move backwards
                                    lobj.setPosition(curPos + delta);
                        }
                    }
                    // An emptied row becomes a null slot rather than being removed, so the indices
                    // of later rows do not change; haveRows also stays false for rows that were
                    // already null.
                    if (row.size() == 0)
                    {
                        rowObjects.remove(i);
                        rowObjects.add(i, null);
                    }
                    else
                        haveRows = true;
                }
            }

            // If no row holds objects any more, clear the list.
            if (!haveRows)
                rowObjects.clear();
        }
        return removed;
    }

    /**
     * Same shifting and removal rule as shiftRows, applied to a float list through _textPos; a
     * null list reports false.
     */
    private boolean shiftFloats(ArrayList<PositionedObject> frontFloats, int pos, int delta)
    {
        boolean removed = false;
        if (frontFloats != null)
        {
            for (int i=frontFloats.size()-1; i>=0; i--)
            {
                PositionedObject lobj = frontFloats.get(i);
                if (delta > 0)
                {
                    if (lobj._textPos >= pos)
                        // move forward
                        lobj._textPos += delta;
                }
                else
                {
                    // move backwards
                    if (lobj._textPos >= pos)
                    {
                        if (lobj._textPos < pos - delta)
                        {
                            // Remove this object
                            frontFloats.remove(i);
                            removed = true;
                        }
                        else
                            lobj._textPos += delta;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Removes row entries from pageRowObjects or rowObjects, chosen by isPageObject. An id of -1
     * matches any id, and a startPos or endPos of -1 disables the half-open position test
     * [startPos, endPos). With a real id, the removed entry is returned; if several match, the one
     * found last (lowest row, lowest index) wins. With id -1 the result is null.
     */
    private TextEntry removeInlineObjects(int id, boolean isPageObject, int startPos, int endPos)
    {
        ArrayList<ArrayList<TextEntry>> arrayList = isPageObject ? pageRowObjects : rowObjects;

        // Remove the inline object
        TextEntry removed = null;
        if (arrayList != null)
        {
            boolean haveRows = false;

            for (int ix=arrayList.size()-1; ix>=0; ix--)
            {
                ArrayList<TextEntry> sublist = arrayList.get(ix);
                if (sublist != null)
                {
                    for (int iy=sublist.size()-1; iy>=0; iy--)
                    {
                        TextEntry entry = sublist.get(iy);

                        // Is this the object to remove?
                        boolean inRange = id == -1 || entry.getId() == id;
                        if (inRange)
                        {
                            inRange = startPos == -1 || endPos == -1 ||
                                    entry.getPosition() >= startPos && entry.getPosition() < endPos;
                        }

                        if (inRange)
                        {
                            if (id != -1)
                                // Remove id and save reference for return
                                removed = sublist.remove(iy);
                            else
                                // Just remove this object.
                                // If we are clearing a range, we always return null, since
                                // the list could contain more than one element.
                                sublist.remove(iy);
                        }

                    }
                    // Empty rows turn into null slots to keep row indices stable.
                    if (sublist.size() == 0)
                    {
                        arrayList.remove(ix);
                        arrayList.add(ix, null);
                    }
                    else
                        haveRows = true;
                }
            }

            // If there are no more elements in the list, remove it.
            if (!haveRows)
            {
                // When no row holds an entry, the list is cleared and the field below is set to
                // null.
                arrayList.clear();
                arrayList = null;
            }
        }

        // Writes the possibly nulled local back to whichever field it came from.
        if (isPageObject)
            pageRowObjects = arrayList;
        else
            rowObjects = arrayList;

        return removed;
    }

    /**
     * Moves column starts by delta for a change at pos, then shifts floats and row entries, and
     * returns whether any object was removed. The column containing pos keeps its start and only
     * later columns move; example: startPos 0, starts [100, 200] and pos 150 give column 1, so
     * only 200 changes. When pos is at or before startPos every set start moves, and startPos
     * itself moves only if pos lies strictly before it.
     */
    private boolean shiftPositions(int pos, int delta)
    {
        // Move all column start positions >= pos
        if (pos > startPos)
        {
            int columnIx = findColumnIndex(pos);
            // Unset starts of -1 are skipped so they keep their marker.
            if (columnStarts != null)
                for (int i=columnIx; i<columnStarts.length; i++)
                    if (columnStarts[i] != -1)
                        columnStarts[i] += delta;
        }
        else
        {
            if (pos < startPos)
                startPos += delta;
            if (columnStarts != null)
                for (int i=0; i<columnStarts.length; i++)
                    if (columnStarts[i] != -1)
                        columnStarts[i] += delta;
        }

        // Both calls are made before the results are combined, so floats and rows are always
        // shifted even when the first call reports a removal.
        boolean removedFloats = shiftFloatingObjects(pos, delta);
        boolean removedInline = shiftRowObjects(pos, delta);

        return removedFloats || removedInline;
    }

    /**
     * Removes entries of any id from both row lists within [startPos, endPos) and leaves floats
     * untouched; passing -1 for either bound removes every entry.
     */
    public void clearRange(int startPos, int endPos)
    {
        // Find and remove all objects in the given range
        removeInlineObjects(-1, false, startPos, endPos);
        removeInlineObjects(-1, true, startPos, endPos);
    }

    private boolean shiftFloatingObjects(int pos, int delta)
    {
        // Each list is shifted on its own and set to null if left empty.
        boolean removedFront = shiftFloats(frontFloats, pos, delta);
        if (frontFloats != null && frontFloats.size() == 0)
            frontFloats = null;

        // The back-list call is the left operand, so it runs regardless of removedFront.
        boolean removed = shiftFloats(backFloats, pos, delta) || removedFront;
        if (backFloats != null && backFloats.size() == 0)
            backFloats = null;

        return removed;
    }

    private boolean shiftRowObjects(int pos, int delta)
    {
        boolean removedInline = shiftRows(pos, delta, rowObjects);
        boolean removedPage = shiftRows(pos, delta, pageRowObjects);
        return removedInline || removedPage;
    }

    public void clearPageRowObjects()
    {
        if (pageRowObjects != null)
        {
            pageRowObjects.clear();
            pageRowObjects = null;
        }
    }

    /**
     * Removes the float with this id from both lists, so re-adding an object moves it rather than
     * duplicating it; emptied lists become null.
     */
    private void removeFloatsById(int id)
    {
        if (frontFloats != null)
        {
            removeById(id, frontFloats);
            if (frontFloats.size() == 0)
                frontFloats = null;
        }
        if (backFloats != null)
        {
            removeById(id, backFloats);
            if (backFloats.size() == 0)
                backFloats = null;
        }
    }

    /**
     * Removing by id from both layers first means an object moved from the back layer to the front
     * layer ends up only in the front list.
     */
    public void addFrontFloat(PositionedObject curObj)
    {
        removeFloatsById(curObj._id);
        if (frontFloats == null)
            frontFloats = new ArrayList<PositionedObject>();
        insertByZIndex(curObj, frontFloats);
    }

    /**
     * Places an entry in row lineIndex of pageRowObjects or rowObjects, chosen by isFlagged, after
     * removing any earlier entry with the same id from that list. Missing rows are padded with
     * null slots; example: with 2 rows and lineIndex 4, slots 2 and 3 get null and a new row is
     * appended at 4.
     */
    public void addInlineObject(TextEntry cobj, int lineIndex)
    {
        // Remove from previous position
        removeInlineObjects(cobj.getId(), cobj.isFlagged(), -1, -1);

        // The list is read after the removal because removeInlineObjects may have replaced the
        // field with null.
        ArrayList<ArrayList<TextEntry>> rowObjects;
        if (cobj.isFlagged())
            rowObjects = pageRowObjects;
        else
            rowObjects = this.rowObjects;

        // First create the list if required
        if (rowObjects == null)
            rowObjects = new ArrayList<ArrayList<TextEntry>>();

        // Make sure rowObjects has enough room
        for (int ix=rowObjects.size(); ix<lineIndex; ix++)
            rowObjects.add(null);

        if (lineIndex == rowObjects.size())
        {
            // Create a new list for this row
            ArrayList<TextEntry> sublist = new ArrayList<TextEntry>();
            sublist.add(cobj);
            rowObjects.add(sublist);
        }
        else if (lineIndex < rowObjects.size())
        {
            ArrayList<TextEntry> sublist = rowObjects.get(lineIndex);
            if (sublist == null)
            {
                // A null slot is swapped for a fresh list in place, keeping row indices unchanged.
                sublist = new ArrayList<TextEntry>();
                rowObjects.remove(lineIndex);
                rowObjects.add(lineIndex, sublist);
            }

            // We want to keep the list sorted by position.
            int lastIndex = sublist.size();
            int ix = 0;
            // Advances past every entry at or before the new position, so the entry lands after
            // equal positions; example: positions [4, 8, 8, 12] and a new 8 give ix = 3.
            while (ix < lastIndex) {
                if (sublist.get(ix).getPosition() > cobj.getPosition())
                    break;
                else
                    ix++;
            }
            sublist.add(ix, cobj);
        }
        else
            assert false;

        // Stores the local back, which matters when the list was newly created above.
        if (cobj.isFlagged())
            pageRowObjects = rowObjects;
        else
            this.rowObjects = rowObjects;
    }

    public void addBackFloat(PositionedObject curObj)
    {
        removeFloatsById(curObj._id);
        if (backFloats == null)
            backFloats = new ArrayList<PositionedObject>();
        insertByZIndex(curObj, backFloats);
    }

    /**
     * Adds one column at the end by growing both arrays by one; the two arrays are null-checked
     * separately.
     */
    public void appendColumn(int pos, int width)
    {
        if (columnStarts == null)
            columnStarts = new int[] { pos };
        else
        {
            int[] newColumnStarts = new int[columnStarts.length + 1];
            newColumnStarts[columnStarts.length] = pos;
            System.arraycopy(columnStarts, 0, newColumnStarts, 0, columnStarts.length);
            columnStarts = newColumnStarts;
        }

        if (columnWidths == null)
            columnWidths = new int[] { width };
        else
        {
            int[] newColumnWidths = new int[columnWidths.length + 1];
            newColumnWidths[columnWidths.length] = width;
            System.arraycopy(columnWidths, 0, newColumnWidths, 0, columnWidths.length);
            columnWidths = newColumnWidths;
        }
    }

    /**
     * Removes floats whose _textPos is in the inclusive range from both layers and nulls a list
     * emptied by that removal; 0 and Integer.MAX_VALUE clear everything.
     */
    public boolean removeFloatsInRange(int firstPageStart, int lastPageEnd)
    {
        boolean removed = removeInRange(frontFloats, firstPageStart, lastPageEnd);
        if (removed)
        {
            if (frontFloats.size() == 0)
                frontFloats = null;
        }
        boolean removedBack = removeInRange(backFloats, firstPageStart, lastPageEnd);
        if (removedBack)
        {
            if (backFloats.size() == 0)
                backFloats = null;
        }

        return removed || removedBack;
    }

    /**
     * Deletes delta positions at pos by shifting with -delta; returns true if any float or row
     * entry in [pos, pos + delta) was dropped.
     */
    public boolean removeAt(int pos, int delta)
    {
        return shiftPositions(pos, -delta);
    }

    public void insertAt(int pos, int delta)
    {
        shiftPositions(pos, delta);
    }

    /**
     * Checks only rowObjects, not pageRowObjects, with the half-open range [firstPos, lastPos).
     */
    public boolean hasRowObjectInRange(int firstPos, int lastPos)
    {
        if (rowObjects != null)
        {
            for (int ix=rowObjects.size()-1; ix>=0; ix--)
            {
                ArrayList<TextEntry> sublist = rowObjects.get(ix);
                if (sublist != null)
                {
                    for (int iy=sublist.size()-1; iy>=0; iy--)
                    {
                        TextEntry entry = sublist.get(iy);
                        if (entry.getPosition() >= firstPos && entry.getPosition() < lastPos)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    public int getColumnCount()
    {
        // Column 0 is always counted, so a grid without the arrays has one column.
        return columnStarts != null ? columnStarts.length + 1 : 1;
    }

    @Override
    public String toString() {
        // Produces start(width) pairs per column, e.g. [0(100), 50(200)] for two columns.
        String res = new String("[");
        for (int ix=0; ix<getColumnCount(); ix++)
        {
            res += getColumnStart(ix) + "(" + getColumnWidth(ix) + ")";
            if (ix < getColumnCount() - 1)
                res += ", ";
        }
        res += "]";
        return res;
    }

    public int getColumnWidth(int index)
    {
        assert index >= 0 && index < getColumnCount();
        // Index 0 reads firstWidth; index k reads columnWidths[k-1].
        return index == 0 ? firstWidth : columnWidths[index-1];
    }

    public int getColumnStart(int index)
    {
        assert index >= 0 && index < getColumnCount();
        return index == 0 ? startPos : columnStarts[index-1];
    }

    /**
     * Returns the next set width after this column minus this column's own width; example:
     * firstWidth 100 and columnWidths [250] give 150 for column 0. The last column gives -1, an
     * unset column gives 0, and the result is -1 again when no later width is set.
     */
    public int getColumnExtent(int index)
    {
        assert index >= 0 && index < getColumnCount();
        if (index == getColumnCount()-1)
            return -1; // the last column has no extent
        if (getColumnStart(index) == -1)
            return 0; // an unset column has no extent

        // Find the next column with a set width
        int ix = index;
        do
        {
            // columnWidths[ix] belongs to column ix+1, so the search begins with the column right
            // after index.
            if (columnWidths[ix] != -1)
                return index == 0 ? columnWidths[ix] - firstWidth :
                        columnWidths[ix] - columnWidths[index-1];
            ix++;
        } while (ix < columnWidths.length);

        // No following column has a set width, so we don't have an extent.
        return -1;
    }

    /**
     * Returns the last column whose start is at or before pos, then steps back over unset columns;
     * starts of -1 never exceed pos, so they do not end the scan. Example: startPos 0, starts
     * [100, -1, 300] and pos 150 stop at 300 with result 2, then step back past the -1 to 1. pos
     * must be at least startPos.
     */
    public int findColumnIndex(int pos)
    {
        int result = 0;
        assert pos >= startPos;
        if (pos > startPos && columnStarts != null)
        {
            for (int ix=0; ix<columnStarts.length; ix++)
                if (pos < columnStarts[ix])
                {
                    // Also check if this column has been unset
                    while (result > 0 && columnStarts[result-1] == -1)
                        result--;
                    return result;
                }
                else
                    result = ix + 1;

            // We could not find the end position so we must be on the last column.
            // Also check if this column has been unset...
            while (result > 0 && columnStarts[result-1] == -1)
                result--;
        }

        return result;
    }

    /**
     * Width counterpart of findColumnIndex: returns the column just before the first one whose
     * width exceeds width; example: firstWidth 100, widths [200, 300] and width 250 give 1. Only
     * the fall-through case steps back, and it uses columnStarts to spot unset columns.
     */
    public int findWidthIndex(int width)
    {
        int result = 0;
        if (width > firstWidth && columnWidths != null)
        {
            for (int ix=0; ix<columnWidths.length; ix++)
                if (width < columnWidths[ix])
                    return ix;
                else
                    result = ix + 1;

            // We could not find the width so we must be on the last column.
            // Also check if this column has been unset...
            while (result > 0 && columnStarts[result-1] == -1)
                result--;
        }

        return result;
    }

    public boolean isUnset()
    {
        return startPos == -1;
    }

    /**
     * Keeps the first size entries of both arrays, leaving size+1 columns, while size 0 drops both
     * arrays so only column 0 remains. size must not exceed the current array lengths, or
     * System.arraycopy throws.
     */
    public void resizeColumns(int size)
    {
        if (size == 0)
        {
            columnStarts = null;
            columnWidths = null;
        }
        else
        {
            int[] newColumnStarts = new int[size];
            System.arraycopy(columnStarts, 0, newColumnStarts, 0, newColumnStarts.length);
            columnStarts = newColumnStarts;

            int[] newColumnWidths = new int[size];
            System.arraycopy(columnWidths, 0, newColumnWidths, 0, newColumnWidths.length);
            columnWidths = newColumnWidths;
        }
    }

    /**
     * Searches the back layer before the front layer and returns the first float with this id, or
     * null.
     */
    public PositionedObject findFloatById(int id)
    {
        ArrayList<PositionedObject> floats = getBackFloats();
        if (floats != null)
        {
            for (PositionedObject floatObj : floats)
                if (floatObj._id == id)
                    return floatObj;
        }

        floats = getFrontFloats();
        if (floats != null)
        {
            for (PositionedObject floatObj : floats)
                if (floatObj._id == id)
                    return floatObj;
        }

        return null;
    }

    public ArrayList<PositionedObject> getFrontFloats()
    {
        return frontFloats;
    }

    public ArrayList<PositionedObject> getBackFloats()
    {
        return backFloats;
    }

    public ArrayList<TextEntry> getRowObjects(int rowIndex)
    {
        return getRow(rowObjects, rowIndex);
    }

    public ArrayList<TextEntry> getPageRowObjects(int rowIndex)
    {
        return getRow(pageRowObjects, rowIndex);
    }

    /**
     * Adds up getHeight over one row; a null row sums to 0.
     */
    public static int sumHeights(ArrayList<TextEntry> rowObjects)
    {
        int summedHeight = 0;
        if (rowObjects != null)
            for (TextEntry cobj : rowObjects)
                summedHeight += cobj.getHeight();
        return summedHeight;
    }

    /**
     * Looks only in rowObjects; flagged entries in pageRowObjects are not checked.
     */
    public boolean hasRowObjectWithId(int id)
    {
        if (rowObjects != null)
        {
            for (ArrayList<TextEntry> row : rowObjects)
                if (row != null)
                    for (TextEntry cobj : row)
                        if (cobj.getId() == id)
                            return true;
        }

        return false;
    }

    /**
     * For column 0 only startPos and firstWidth change and later columns are kept. For any other
     * column, a change drops every column after it, so that column becomes the last; example: with
     * four columns, changing column 1 shrinks both arrays to length 1, leaving two. Passing the
     * current values leaves the grid untouched.
     */
    public void setColumn(int index, int startPos, int columnWidth)
    {
        assert index >= 0 && index < getColumnCount();

        if (index == 0)
        {
            this.startPos = startPos;
            this.firstWidth = columnWidth;
        }
        else
        {
            assert index-1 < columnStarts.length;

            assert columnStarts != null && columnWidths != null;

            if (columnStarts[index-1] != startPos || columnWidths[index-1] != columnWidth)
            {
                // Drop all columns after this one
                int[] newColumnStarts = new int[index];
                newColumnStarts[index-1] = startPos;
                // The copy covers only entries before index-1, so it does not overwrite the value
                // just stored.
                System.arraycopy(columnStarts, 0, newColumnStarts, 0, index-1);
                columnStarts = newColumnStarts;

                int[] newColumnWidths = new int[index];
                newColumnWidths[index-1] = columnWidth;
                System.arraycopy(columnWidths, 0, newColumnWidths, 0, index-1);
                columnWidths = newColumnWidths;
            }
        }
    }
}
