/*
 * Tracks page layout as a list of ColumnLayout rows, per-row header/footer anchors, break data,
 * and float lines indexed by id. Text edits enter through expandRows and shrinkRows, which find
 * the row holding the edit, shift or cut that row and later ones, and shift breakInfo; deletions
 * also drop floats from the id maps. Floats go to blockFloatsById when isFlagged() is true and to
 * inlineFloatsById otherwise.
 */
package com.fenlerel.office.word.view.pageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PageLayoutModel
{
    /**
     * Rows in text order; the constructor adds row 0 with startPos 0.
     */
    ArrayList<ColumnLayout> rows;

    public BreakInfo breakInfo;
    /**
     * Indexed by row; the setters pad with null, so unset rows read as null.
     */
    ArrayList<HeaderFooterBlock> leftAnchors;
    ArrayList<HeaderFooterBlock> rightAnchors;

    /**
     * Keyed by getId(); removeFloatsFromMap relies on the key matching the line's id.
     */
    HashMap<Integer, PageLine> blockFloatsById;
    HashMap<Integer, PageLine> inlineFloatsById;

    public PageLayoutModel()
    {
        rows = new ArrayList<ColumnLayout>();
        ColumnLayout row = new ColumnLayout();
        row.startPos = 0;
        rows.add(row);

        breakInfo = new BreakInfo();

        leftAnchors = new ArrayList<HeaderFooterBlock>();
        rightAnchors = new ArrayList<HeaderFooterBlock>();

        blockFloatsById = new HashMap<Integer, PageLine>();
        inlineFloatsById = new HashMap<Integer, PageLine>();
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public ColumnLayout getRow(int rowIndex)
    {
        return rows.get(rowIndex);
    }

    public void addRow(ColumnLayout row)
    {
        rows.add(row);
    }

    /**
     * Returns the row before the first later row whose set start exceeds pos, skipping unset rows;
     * if none, the last row with a set start, never below row 0. Example: starts {0, 100, 300}:
     * pos 50 gives 0, pos 400 gives 2.
     */
    public int findRowForStart(int pos)
    {
        int len = rows.size();
        for (int i = 1; i < len; i++)
        {
            int rowStart = rows.get(i).startPos;
            if (rowStart != -1 && pos < rowStart)
                return i - 1;
        }
        // none found in range
        int retVal = len - 1;
        // skip back over rows without a start position
        while (retVal > 0 && rows.get(retVal).startPos == -1)
            retVal--;            
        return retVal;
    }

    /**
     * Like findRowForStart on endPos, but a pos past every set end gives the last row without
     * stepping back over unset rows.
     */
    public int findRowForEnd(int pos)
    {
        int retVal = 0;
        if (pos != 0) // position 0 is only occupied by the initial ColumnLayout row
        {
            int len = rows.size();

            for (int i = 1; i < len; i++)
            {
                if (rows.get(i).endPos != -1 && pos < rows.get(i).endPos)
                    return i - 1;
            }
            retVal = len - 1;
        }
        return retVal;
    }

    /**
     * Keeps rows 0 through rowIndex; clearing the subList view removes the rest from rows itself.
     */
    public void truncateRows(int rowIndex)
    {
        if (rowIndex + 1 < rows.size())
        {
            List<ColumnLayout> extraRows = rows.subList(rowIndex + 1, rows.size());
            extraRows.clear();
        }
    }

    /**
     * Expands the row holding pos and each later row; anchors and the id maps are not shifted.
     */
    public void expandRows(int pos, int amount)
    {
        int len = rows.size();
        int rowIndex = findRowForStart(pos);
        for (int i = rowIndex; i < len; i++)
            rows.get(i).expandRange(pos, amount);
        breakInfo.shiftBreaks(pos, amount);
    }

    /**
     * If pos + amount falls in a later row, later rows are dropped and only this row shrinks; if
     * it falls in a later column, columns after colIndex are cut and no positions in the row move;
     * otherwise this row and all later ones shrink. Example: row starts {0, 100}, pos 90, amount
     * 20 reaches row 1, which is dropped.
     */
    public boolean shrinkRows(int pos, int amount)
    {
        boolean retVal = false;
        // shrink text positions
        int rowIndex = findRowForStart(pos);
        ColumnLayout row = rows.get(rowIndex);
        int colIndex = row.findColumnForStart(pos);
        if (rowIndex != findRowForStart(pos + amount))
        {
            // the shrink range spans multiple rows, truncate rows after rowIndex
            this.truncateRows(rowIndex);
            row.shrinkRange(pos, amount);
        }
        else
        {
            if (colIndex != row.findColumnForStart(pos + amount))
            {
                // range only spans multiple columns, truncate columns after colIndex
                row.truncateColumns(colIndex);
            }
            else
            {
                int len = rows.size();
                for (int i = rowIndex; i < len; i++)
                    retVal |= rows.get(i).shrinkRange(pos, amount);
            }
        }

        // In every branch breaks shift from the end of the deleted span and id-mapped floats
        // inside it are removed.
        breakInfo.shiftBreaks(pos + amount, -amount);
        retVal |= removeFloatsInRange(pos, pos + amount);

        return retVal;
    }

    @Override
    public String toString()
    {
        return rows.toString();
    }

    public void setLeftAnchor(int rowIndex, HeaderFooterBlock block)
    {
        while (leftAnchors.size() <= rowIndex)
            leftAnchors.add(null);
        leftAnchors.set(rowIndex, block);
    }

    public HeaderFooterBlock getLeftAnchor(int rowIndex)
    {
        return rowIndex < 0 || rowIndex >= leftAnchors.size() ? null : leftAnchors.get(rowIndex);
    }

    public void setRightAnchor(int rowIndex, HeaderFooterBlock block)
    {
        while (rightAnchors.size() <= rowIndex)
            rightAnchors.add(null);
        rightAnchors.set(rowIndex, block);
    }

    public HeaderFooterBlock getRightAnchor(int rowIndex)
    {
        return rowIndex < 0 || rowIndex >= rightAnchors.size() ? null : rightAnchors.get(rowIndex);
    }

    /**
     * Counts lines in the half-open range from the block map when flagged, else the inline map.
     */
    public int countFloatsInRange(int startPos, int endPos, boolean flagged)
    {
        int retVal = 0;
        HashMap<Integer,PageLine> lineMap = flagged ? blockFloatsById : inlineFloatsById;

        for (PageLine line : lineMap.values())
        {
            if (line.getPosition() >= startPos && line.getPosition() < endPos)
                retVal++;
        }
        return retVal;
    }

    /**
     * Collects ids before removing, since removing while iterating the values view throws
     * ConcurrentModificationException; the size change tells whether anything went.
     */
    private boolean removeFloatsFromMap(HashMap<Integer,PageLine> lineMap, int startPos, int endPos)
    {
        int beforeSize = lineMap.size();

        Collection<PageLine> lines = lineMap.values();
        ArrayList<Integer> toRemove = new ArrayList<Integer>();
        for (PageLine line : lines)
        {
            if (line.getPosition() >= startPos && line.getPosition() < endPos)
                toRemove.add(line.getId());
        }
        for (Integer key : toRemove)
            lineMap.remove(key);

        return beforeSize != lineMap.size();
    }

    /**
     * Clears both maps in the range, but the result reflects only the block map.
     */
    public boolean removeFloatsInRange(int startPos, int endPos)
    {
        removeFloatsFromMap(inlineFloatsById, startPos, endPos);
        boolean retVal = removeFloatsFromMap(blockFloatsById, startPos, endPos);
        return retVal;
    }

    public void addFloat(PageLine line)
    {
        HashMap<Integer,PageLine> lineMap = line.isFlagged() ? blockFloatsById : inlineFloatsById;
        lineMap.put(line.getId(), line);
    }

    public PageLine getFloat(int id, boolean isFlagged)
    {
        HashMap<Integer, PageLine> lineMap = isFlagged ? blockFloatsById : inlineFloatsById;
        return lineMap.get(id);
    }
        
    public CharSequence getFloatText(int id, boolean isFlagged)
    {
        PageLine line = getFloat(id, isFlagged);
        return line != null ? line.getText() : null;
    }

    /**
     * The map's live values view, which follows later adds and removals.
     */
    public Collection<PageLine> getBlockFloats()
    {
        return blockFloatsById.values();
    }

}
