/*
 * Holds one row of the page layout: the text start and end of each column, plus the graphics and
 * floating lines anchored to the row. Column 0 lives in startPos and endPos, and each later column
 * i lives at index i-1 of startPositions and endPositions, which every method here resizes
 * together; a start of -1 marks a column with no text. Text edits arrive through expandRange and
 * shrinkRange, which move column starts, graphic positions and float positions past the edit
 * point, drop entries inside a deleted span, and report whether anything was dropped. Graphic
 * lists are reset to null once emptied, so their getters may return null.
 */
package com.fenlerel.office.word.view.pageView;

import java.util.ArrayList;

public class ColumnLayout
{
    /**
     * Start of column 0 and of the row; -1 means the row is unset, and shiftPositions leaves it in
     * place when an edit lands exactly on it.
     */
    public int startPos;
    /**
     * Starts of columns 1 and up, so column i sits at index i-1; null while the row has one
     * column, and -1 entries are never shifted.
     */
    public int[] startPositions;
    /**
     * End of column 0; neither this nor endPositions is moved by the text shifts below.
     */
    public int endPos;
    /**
     * Ends of columns 1 and up, indexed like startPositions; getColumnWidth skips -1 entries when
     * looking for a set end.
     */
    public int[] endPositions;

    /**
     * Graphics behind the text, kept ascending by _zIndex; null when there are none.
     */
    public ArrayList<PageGraphicRef> behindTextObjects;
    /**
     * Graphics in front of the text, kept ascending by _zIndex; null when there are none.
     */
    public ArrayList<PageGraphicRef> inFrontObjects;
    /**
     * Float lines grouped by occurrence: the outer index is the occurrence, a null entry is an
     * occurrence without floats, and each inner row is ordered by position.
     */
    public ArrayList<ArrayList<PageLine>> regularFloats;
    /**
     * Same layout as regularFloats for lines whose isFlagged() is true; addFloat picks the list
     * from that flag.
     */
    public ArrayList<ArrayList<PageLine>> flaggedFloats;

    /**
     * Adds a column after the last by copying each array into one a slot longer, so each append is
     * linear in the column count; starts {50} plus 120 gives {50, 120} and a count of three.
     */
    public void appendColumn(int colStart, int colEnd)
    {
        if (startPositions == null)
        {
            startPositions = new int[1];
            startPositions[0] = colStart;
        }
        else
        {
            int len = startPositions.length + 1;
            int[] newPositions = new int[len];
            newPositions[len - 1] = colStart;
            System.arraycopy(startPositions, 0, newPositions, 0, len - 1);
            startPositions = newPositions;
        }

        if (endPositions == null)
        {
            endPositions = new int[1];
            endPositions[0] = colEnd;
        }
        else
        {
            int len = endPositions.length + 1;
            int[] newPositions = new int[len];
            newPositions[len - 1] = colEnd;
            System.arraycopy(endPositions, 0, newPositions, 0, len - 1);
            endPositions = newPositions;
        }
    }

    /**
     * Column 0 only overwrites its fields, but a change to a later column drops every column after
     * it: with four columns, new bounds for column 2 shrink both arrays to length 2, so
     * getColumnCount becomes 3. Bounds equal to the stored ones keep later columns.
     */
    public void setColumnBounds(int colIndex, int colStart, int colEnd)
    {
        assert colIndex >= 0 && colIndex < getColumnCount();

        if (colIndex == 0)
        {
            startPos = colStart;
            endPos = colEnd;
        }
        else
        {
            assert colIndex - 1 < startPositions.length;
            assert startPositions != null && endPositions != null;

            if (startPositions[colIndex-1] != colStart || endPositions[colIndex-1] != colEnd)
            {
                // trim
                int[] newStartPositions = new int[colIndex];
                newStartPositions[colIndex - 1] = colStart;
                System.arraycopy(startPositions, 0, newStartPositions, 0, colIndex - 1);
                startPositions = newStartPositions;

                int[] newEndPositions = new int[colIndex];
                newEndPositions[colIndex - 1] = colEnd;
                System.arraycopy(endPositions, 0, newEndPositions, 0, colIndex - 1);
                endPositions = newEndPositions;
            }
        }
    }

    public int getColumnEnd(int colIndex)
    {
        assert colIndex >= 0 && colIndex < getColumnCount();
        return colIndex == 0 ? endPos : endPositions[colIndex - 1];
    }

    public int getColumnStart(int colIndex)
    {
        assert colIndex >= 0 && colIndex < getColumnCount();
        return colIndex == 0 ? startPos : startPositions[colIndex - 1];
    }

    /**
     * Returns -1 for the last column or when no later end is set, 0 for a column without text, and
     * otherwise the first later end that is not -1 minus this column's end. Example: endPos 10 and
     * endPositions {25, -1, 40} give 15 for column 0 and 40 - 25 = 15 for column 1, the -1 being
     * skipped.
     */
    public int getColumnWidth(int colIndex)
    {
        assert colIndex >= 0 && colIndex < getColumnCount();

        if (colIndex == getColumnCount() - 1) // last column
        {
            return -1;
        }
        else // not last column
        {
            // column has no text
            if (getColumnStart(colIndex) == -1)
                return 0;

            // find the next column with a set end position
            int i = colIndex;
            // Index colIndex holds the end of column colIndex+1, and it exists because this is not
            // the last column.
            do {
                if (endPositions[i] != -1)
                    return colIndex == 0 ? endPositions[i] - endPos : endPositions[i] - endPositions[colIndex - 1];
                i++;
            }while (i < endPositions.length);

            return -1;
        }
    }

    /**
     * One more than the array length because column 0 is kept in the fields, so a row has at least
     * one column.
     */
    public int getColumnCount()
    {
        return startPositions != null ? startPositions.length + 1 : 1;
    }

    // returns index of column that contains the given position.
    public int findColumnForStart(int pos)
    {
        assert pos >= this.startPos;
        // Scans for the first start above pos; the column before it holds pos, then the result
        // steps back over columns whose start is -1. A -1 entry never stops the scan for a
        // non-negative pos. Example: startPos 0, startPositions {50, -1, 120}, pos 80 stops at
        // index 2, steps back to 1 and returns 1.
        int retVal = 0;
        // pos equal to startPos, or a single-column row, gives column 0 without scanning.
        if (pos > this.startPos && startPositions != null)
        {
            while (retVal < startPositions.length)
            {
                if (pos < startPositions[retVal])
                {
                    // skip back over columns without text
                    while (retVal > 0 && startPositions[retVal-1] == -1)
                        retVal--;
                    return retVal;
                }
                retVal++;
            }
            // skip back over columns without text
            while (retVal > 0 && startPositions[retVal-1] == -1)
                retVal--;
        }
        // Past every start the result is the last column, stepped back over empty ones; pos 200 in
        // the example above gives 3.
        return retVal;
    }

    // returns index of the column that contains the given position,
    // based on the column end positions.
    public int findColumnForEnd(int pos)
    {
        // Returns the first index i whose endPositions entry exceeds pos, that entry being the end
        // of column i+1, or 0 when pos is not past endPos. Example: endPos 10, endPositions {25,
        // 40}, pos 30 returns 1. An early return does not step back over empty columns; only the
        // fall-through does, using start positions.
        int retVal = 0;
        if (pos > this.endPos && endPositions != null)
        {
            while (retVal < endPositions.length)
            {
                if (pos < endPositions[retVal])
                    return retVal;
                retVal++;
            }
            // skip back over columns without text
            while (retVal > 0 && startPositions[retVal-1] == -1)
                retVal--;
        }
        return retVal;
    }
    
    // removes any columns after the given column index
    public void truncateColumns(int numColumns)
    {
        // numColumns is how many extra columns stay, so column numColumns becomes the last and the
        // count becomes numColumns + 1. It must not exceed the current array length, and a nonzero
        // value needs non-null arrays, or arraycopy throws.
        if (numColumns == 0)
        {
            startPositions = null;
            endPositions = null;
        }
        else
        {
            int[] trimmedPositions = new int[numColumns];
            System.arraycopy(startPositions, 0, trimmedPositions, 0, trimmedPositions.length);
            startPositions = trimmedPositions;

            trimmedPositions = new int[numColumns];
            System.arraycopy(endPositions, 0, trimmedPositions, 0, trimmedPositions.length);
            endPositions = trimmedPositions;            
        }
    }

    /**
     * Removes the id from both lists, so a graphic re-added to either list leaves no copy in the
     * other, and nulls a list it empties.
     */
    private void removeObjectById(int id)
    {
        if (behindTextObjects != null)
        {
            removeFromListById(id, behindTextObjects);
            if (behindTextObjects.size() == 0)
                behindTextObjects = null;
        }
        if (inFrontObjects != null)
        {
            removeFromListById(id, inFrontObjects);
            if (inFrontObjects.size() == 0)
                inFrontObjects = null;
        }
    }

    /**
     * Walks from the end and removes only the first match found, so earlier entries with the same
     * id stay.
     */
    private static void removeFromListById(int id, ArrayList<PageGraphicRef> graphicRefs)
    {
        int len = graphicRefs.size();
        for (int i = len - 1; i >= 0; i--)
        {
            PageGraphicRef r = graphicRefs.get(i);
            if (r._id == id)
            {
                graphicRefs.remove(i);
                break;
            }
        }
    }

    /**
     * Drops graphics whose _textPos lies in the inclusive range startPos..endPos and reports
     * whether any went; the pair 0 and Integer.MAX_VALUE is handled by one clear. Walking
     * backwards keeps unvisited indexes valid after each remove, and a null list reports false.
     */
    private static boolean removeObjectsInRange(ArrayList<PageGraphicRef> graphicRefs, int startPos, int endPos)
    {
        boolean retVal = false;
        if (graphicRefs != null)
        {
            if (startPos == 0 && endPos == Integer.MAX_VALUE)
            {
                retVal = graphicRefs.size() > 0;
                graphicRefs.clear();
            }
            else
            {
                int len = graphicRefs.size();
                for (int i = len - 1; i >= 0; i--)
                {
                    PageGraphicRef r = graphicRefs.get(i);
                    if (r._textPos >= startPos && r._textPos <= endPos)
                    {
                        graphicRefs.remove(i);
                        retVal = true;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Nulls a list only when this call removed from it and left it empty; returns true if either
     * list lost an entry.
     */
    public boolean removeObjectsAt(int startPos, int endPos)
    {
        boolean retVal = false;
        retVal = removeObjectsInRange(behindTextObjects, startPos, endPos);
        if (retVal && behindTextObjects.size() == 0)
            behindTextObjects = null;
        boolean temp = removeObjectsInRange(inFrontObjects, startPos, endPos);
        if (temp && inFrontObjects.size() == 0)
            inFrontObjects = null;
        retVal |= temp;
        return retVal;
    }

    /**
     * Deletes lengthDiff positions starting at pos; true means a graphic or float inside the
     * deleted span was dropped.
     */
    public boolean shrinkRange(int pos, int lengthDiff)
    {
        return shiftPositions(pos, -lengthDiff);
    }

    /**
     * Inserts lengthDiff positions at pos; nothing is dropped on growth, so the result is ignored.
     */
    public void expandRange(int pos, int lengthDiff)
    {
        shiftPositions(pos, lengthDiff);
    }

    /**
     * When pos is past the row start, only starts from index col on move, and index col holds
     * column col+1, so the column containing pos keeps its start. Example: startPos 0,
     * startPositions {50, 120}, 10 inserted at 60 gives col 1 and {50, 130}.
     */
    private boolean shiftPositions(int pos, int lengthDiff)
    {
        boolean retVal = false;
        if (pos > startPos)
        {
            int col = findColumnForStart(pos);
            if (startPositions != null)
            {
                int len = startPositions.length;
                for (int i = col; i < len; i++)
                {
                    if (startPositions[i] != -1)
                        startPositions[i] += lengthDiff;
                }
            }
        }
        else
        {
            // An edit exactly at the row start leaves startPos in place while every set column
            // start moves.
            if (pos < startPos)
                startPos += lengthDiff;
            if (startPositions != null)
            {
                int len = startPositions.length;
                for (int i = 0; i < len; i++)
                    if (startPositions[i] != -1)
                        startPositions[i] += lengthDiff;
            }
        }

        // now check if we cut any objects off
        retVal |= shiftObjectLists(pos, lengthDiff);
        // Graphics and floats are shifted with the same pos regardless of column, and either may
        // report a removal.
        retVal |= shiftFloats(pos, lengthDiff);

        return retVal;
    }

    /**
     * Shifts both graphic lists and nulls a list left empty by a deletion.
     */
    private boolean shiftObjectLists(int pos, int lengthDiff)
    {
        boolean retVal = false;
        retVal |= shiftObjectList(behindTextObjects, pos, lengthDiff);
        if (behindTextObjects != null && behindTextObjects.size() == 0)
            behindTextObjects = null;
        retVal |= shiftObjectList(inFrontObjects, pos, lengthDiff);
        if (inFrontObjects != null && inFrontObjects.size() == 0)
            inFrontObjects = null;

        return retVal;
    }

    /**
     * Growth moves graphics at or after pos forward. Shrink treats pos up to pos - lengthDiff as a
     * half-open deleted span: graphics inside it are removed and those at or past its end move
     * back. Example: pos 10, lengthDiff -5 removes a graphic at 12, moves one at 15 to 10, and
     * leaves one at 9.
     */
    private boolean shiftObjectList(ArrayList<PageGraphicRef> objectList, int pos, int lengthDiff)
    {
        boolean retVal = false;
        if (objectList != null)
        {
            int len = objectList.size();
            for (int i = len - 1; i >= 0; i--)
            {
                PageGraphicRef gRef = objectList.get(i);

                if (lengthDiff > 0)
                {
                    if (gRef._textPos >= pos)
                        gRef._textPos += lengthDiff;
                }
                else
                {
                    if (gRef._textPos >= pos)
                    {
                        if (gRef._textPos < pos - lengthDiff)
                        {
                            objectList.remove(i);
                            retVal = true;
                        }
                        else
                        {
                            gRef._textPos += lengthDiff;
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Drops any entry with the same _id from both lists, creates the list on first use, then
     * inserts in z order.
     */
    public void addBehindText(PageGraphicRef gRef)
    {
        // ensure it's not in the list already
        removeObjectById(gRef._id);

        if (behindTextObjects == null)
            behindTextObjects = new ArrayList<PageGraphicRef>();

        insertByZIndex(gRef, behindTextObjects);
    }

    /**
     * Mirror of addBehindText for the in-front list.
     */
    public void addInFront(PageGraphicRef gRef)
    {
        // ensure it's not in the list already
        removeObjectById(gRef._id);

        if (inFrontObjects == null)
            inFrontObjects = new ArrayList<PageGraphicRef>();

        insertByZIndex(gRef, inFrontObjects);
    }

    /**
     * Linear scan keeping the list ascending by _zIndex; the new graphic goes before the first
     * entry with equal or higher z, so it precedes older graphics of the same z. Example: z values
     * [1, 3, 3] plus a new 3 insert at index 1.
     */
    private void insertByZIndex(PageGraphicRef gRef, ArrayList<PageGraphicRef> graphicsList)
    {
        int len = graphicsList.size();
        int idx = 0;
        while (idx < len)
        {
            PageGraphicRef current = graphicsList.get(idx);
            if (current._zIndex >= gRef._zIndex)
                break;
            idx ++;
        }
        graphicsList.add(idx, gRef);
    }

    /**
     * Returns the field itself rather than a copy, or null when there are no behind-text graphics.
     */
    public ArrayList<PageGraphicRef> getBehindTextObjects()
    {
        return behindTextObjects;
    }

    public ArrayList<PageGraphicRef> getInFrontObjects()
    {
        return inFrontObjects;
    }

    @Override
    public String toString()
    {
        // Formats each column as start(end), e.g. [0(40), 50(90)]; unset values print as -1.
        String retVal = new String("[");
        for (int i = 0; i < getColumnCount(); i++)
        {
            retVal += getColumnStart(i) + "(" + getColumnEnd(i) + ")";
            if (i < getColumnCount() - 1)
                retVal += ", ";
        }
        return retVal + "]";
    }

    // check if this row has no start position set
    public boolean isUnset()
    {
        return this.startPos == -1;
    }

    /**
     * Searches in-front graphics before behind-text ones and returns the first match or null;
     * floats are not searched.
     */
    public PageGraphicRef findObjectById(int id)
    {
        if (this.getInFrontObjects() != null)
        {
            for (PageGraphicRef gRef : this.getInFrontObjects())
            {
                if (gRef._id == id)
                    return gRef;
            }
        }
        if (this.getBehindTextObjects() != null)
        {
            for (PageGraphicRef gRef : this.getBehindTextObjects())
            {
                if (gRef._id == id)
                    return gRef;
            }
        }
        return null;
    }

    /**
     * Applies the shift to both float lists and reports whether either lost a line.
     */
    private boolean shiftFloats(int pos, int lengthDelta)
    {
        // float rows
        boolean temp = shiftFloatList(pos, lengthDelta, regularFloats);
        temp |= shiftFloatList(pos, lengthDelta, flaggedFloats);
        return temp;
    }

    /**
     * Uses the same rules as shiftObjectList on each float line's position. A row emptied here is
     * replaced with null instead of removed, so later rows keep their occurrence index; if no row
     * keeps a line the outer list is cleared but, unlike in removeFloats, left non-null.
     */
    private boolean shiftFloatList(int pos, int lengthDelta, ArrayList<ArrayList<PageLine>> floatList)
    {
        boolean retVal = false;
        if (floatList != null)
        {
            boolean hasContents = false;
            for (int i = floatList.size() - 1; i >= 0; i--)
            {
                ArrayList<PageLine> floatsOnRow = floatList.get(i);
                if (floatsOnRow != null)
                {
                    for (int j = floatsOnRow.size() - 1; j >= 0; j--)
                    {
                        PageLine floatLine = floatsOnRow.get(j);
                        int floatPos = floatLine.getPosition();
                        if (lengthDelta > 0)
                        {
                            if (floatPos >= pos)
                                floatLine.setPosition(floatPos + lengthDelta);
                        }
                        else
                        {
                            if (floatPos >= pos)
                            {
                                if (floatPos < pos - lengthDelta)
                                {
                                    floatsOnRow.remove(j);
                                    retVal = true;
                                }
                                else
                                {
                                    floatLine.setPosition(floatPos + lengthDelta);
                                }
                            }
                        }
                    }
                    if (floatsOnRow.size() == 0)
                    {
                        // replace with null
                        floatList.remove(i);
                        floatList.add(i, null);
                    }
                    else
                        hasContents = true;
                }
            }
            // Rows that were already null count as empty here.
            if (!hasContents)
                floatList.clear();
        }
        return retVal;
    }

    /**
     * id -1 matches any id and either bound -1 matches any position; otherwise the span is
     * half-open startPos..endPos. Only with an id given is a removed line returned, the last one
     * removed in the backward scan. Emptied rows become null, and a list left with no lines
     * becomes null.
     */
    private PageLine removeFloats(int id, boolean flagged, int startPos, int endPos)
    {
        ArrayList<ArrayList<PageLine>> floatList = flagged ? flaggedFloats : regularFloats;
        boolean hasContents = false;
        PageLine removedLine = null;

        if (floatList != null)
        {
            for (int i = floatList.size() - 1; i >= 0; i--)
            {
                ArrayList<PageLine> floatsOnRow = floatList.get(i);
                if (floatsOnRow != null)
                {
                    for (int j = floatsOnRow.size() - 1; j >= 0; j--)
                    {
                        PageLine floatLine = floatsOnRow.get(j);
                        boolean identified = (id == -1 || floatLine.getId() == id);
                        identified = identified && (startPos == -1 || endPos == -1 ||
                                (floatLine.getPosition() >= startPos && floatLine.getPosition() < endPos));
                        if (identified)
                        {
                            if (id != -1)
                                removedLine = floatsOnRow.remove(j);
                            else
                                floatsOnRow.remove(j);

                        }
                    }
                    if (floatsOnRow.size() == 0)
                    {
                        floatList.remove(i);
                        floatList.add(i, null);
                    }
                    else
                        hasContents = true;
                }
            }
            if (!hasContents)
            {
                floatList.clear();
                floatList = null;
            }
        }
        // The local is written back because it may have been set to null above.
        if (flagged)
            flaggedFloats = floatList;
        else
            regularFloats = floatList;

        return removedLine;
    }

    /**
     * An older line with the same id is first removed, from the list matching its flag only.
     * Missing occurrences are padded with null rows: with two rows, occurrence 4 adds nulls at 2
     * and 3, then appends a new row holding the line at 4.
     */
    public void addFloat(PageLine line, int occurrence)
    {
        // check if we have this float and remove it
        removeFloats(line.getId(), line.isFlagged(), -1, -1);

        // Read after removeFloats, since that call may have replaced the field with null.
        ArrayList<ArrayList<PageLine>> floatList = line.isFlagged() ? flaggedFloats : regularFloats;

        // ensure there is a row of floats for the occurrence,
        // filling gaps with null
        if (floatList == null)
            floatList = new ArrayList<ArrayList<PageLine>>();

        while (floatList.size() < occurrence)
            floatList.add(null);

        if (occurrence == floatList.size())
        {
            ArrayList<PageLine> occurrenceList = new ArrayList<PageLine>();
            occurrenceList.add(line);
            floatList.add(occurrenceList);
        }
        else if (occurrence < floatList.size())
        {
            ArrayList<PageLine> occurrenceList = floatList.get(occurrence);
            // A padding null row is swapped for a new list at the same index.
            if (occurrenceList == null)
            {
                occurrenceList = new ArrayList<PageLine>();
                floatList.remove(occurrence);
                floatList.add(occurrence, occurrenceList);
            }
            // keep the row sorted by position
            int len = occurrenceList.size();
            int idx = 0;
            // Inserts after lines of equal position, so positions [5, 9, 12] plus a new 9 insert
            // at index 2.
            while (idx < len)
            {
                PageLine current = occurrenceList.get(idx);
                if (current.getPosition() > line.getPosition())
                    break;
                idx ++;
            }
            occurrenceList.add(idx, line);
        }
        else
        {
            assert false;
        }

        // Stores the list back, which matters when it was created above.
        if (line.isFlagged())
            flaggedFloats = floatList;
        else
            regularFloats = floatList;
    }

    public ArrayList<PageLine> getRegularFloatRow(int occurrence)
    {
        return getFloatRow(regularFloats, occurrence);
    }

    public ArrayList<PageLine> getFlaggedFloatRow(int occurrence)
    {
        return getFloatRow(flaggedFloats, occurrence);
    }

    /**
     * Returns null for a null outer list, a null padding row, or, with assertions disabled, an
     * occurrence past the end; otherwise the inner list itself.
     */
    private ArrayList<PageLine> getFloatRow(ArrayList<ArrayList<PageLine>> floats, int occurrence)
    {
        ArrayList<PageLine> retVal = null;
        if (floats != null)
        {
            if (occurrence < floats.size())
                retVal = floats.get(occurrence);
            else
                assert false;
        }
        return retVal;
    }

    /**
     * Checks only the regular float list; flagged floats with this id are not found.
     */
    public boolean hasFloatWithId(int id)
    {
        if (regularFloats != null)
        {
            for (ArrayList<PageLine> floatRow : regularFloats)
            {
                if (floatRow != null)
                {
                    for (PageLine line : floatRow)
                    {
                        if (line.getId() == id)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A null row, such as a padding entry, sums to 0.
     */
    public static int sumFloatHeights(ArrayList<PageLine> floats)
    {
        int retVal = 0;
        if (floats != null)
        {
            for (PageLine floatLine : floats)
            {
                retVal += floatLine.getHeight();
            }
        }
        return retVal;
    }

    /**
     * Clears floats of both lists in the half-open range; a -1 bound matches every position.
     */
    public void removeFloatsInRange(int startPos, int endPos)
    {
        removeFloats(-1, false, startPos, endPos);
        removeFloats(-1, true, startPos, endPos);
    }

    /**
     * Like hasFloatWithId, looks only at regular floats, using the half-open range
     * startPos..endPos.
     */
    public boolean hasFloatInRange(int startPos, int endPos)
    {
        if (regularFloats != null)
        {
            for (int i = regularFloats.size() - 1; i >= 0; i--)
            {
                ArrayList<PageLine> floatsOnRow = regularFloats.get(i);
                if (floatsOnRow != null)
                {
                    for (int j = floatsOnRow.size() - 1; j >= 0; j--)
                    {
                        PageLine floatLine = floatsOnRow.get(j);
                        if (floatLine.getPosition() >= startPos && floatLine.getPosition() < endPos)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * After this getFlaggedFloatRow returns null for every occurrence.
     */
    public void clearFlaggedFloats()
    {
        if (this.flaggedFloats != null)
        {            
            this.flaggedFloats.clear();
            this.flaggedFloats = null;
        }
    }

}
