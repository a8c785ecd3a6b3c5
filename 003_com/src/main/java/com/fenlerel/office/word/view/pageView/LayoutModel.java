/*
 * Holds the document's layout state: an ordered list of ColumnGrid sections, header and footer
 * frames indexed by section, and two id maps of TextEntry objects split by isFlagged. insertRange
 * and deleteRange are the edit entry points. They locate the affected section with
 * findSectionIndex, forward the change to the section grids and pass the shift to changeTracker;
 * deleteRange also drops map entries in the deleted span. The constructor creates section 0 at
 * position 0, and lookups treat a startPos of -1 as an unset section.
 */
package com.fenlerel.office.word.view.pageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class LayoutModel {
    public PositionList changeTracker;
    /**
     * Sections in text order, each a ColumnGrid whose startPos marks where it begins.
     */
    ArrayList<ColumnGrid> sections;
    /**
     * Header frames by section index; sections never set are null slots, as in footerRegions.
     */
    ArrayList<PageFrame> headerRegions;
    ArrayList<PageFrame> footerRegions;
    /**
     * Entries with isFlagged true, keyed by getId; inlineById holds the rest.
     */
    HashMap<Integer, TextEntry> anchoredById;
    HashMap<Integer, TextEntry> inlineById;

    /// Default, one-column grid
    public LayoutModel()
    {
        sections = new ArrayList<ColumnGrid>();

        ColumnGrid columnGrid = new ColumnGrid();
        columnGrid.startPos = 0;
        sections.add(columnGrid);

        changeTracker = new PositionList();

        headerRegions = new ArrayList<PageFrame>();
        footerRegions = new ArrayList<PageFrame>();

        anchoredById = new HashMap<Integer, TextEntry>();
        inlineById = new HashMap<Integer, TextEntry>();
    }

    /**
     * Collects matching ids first and removes them after the loop, because removing from the map
     * while iterating its values view would throw ConcurrentModificationException. The range is
     * half-open, and the method returns whether the map shrank.
     */
    private boolean removeObjectsInRange(HashMap<Integer, TextEntry> objectsById, int startPos, int
            endPos)
    {
        int orig_size = objectsById.size();

        Collection<TextEntry> textEntries = objectsById.values();
        ArrayList<Integer> idsToRemove = new ArrayList<Integer>();
        for (TextEntry entry : textEntries)
        {
            if (entry.getPosition() >= startPos && entry.getPosition() < endPos)
                idsToRemove.add(entry.getId());
        }
        for (Integer id : idsToRemove)
            objectsById.remove(id);

        return orig_size != objectsById.size();
    }

    public CharSequence getObjectText(int oid, boolean anchored)
    {
        TextEntry entry = getObject(oid, anchored);
        return entry != null ? entry.getText() : null;
    }

    public TextEntry getObject(int oid, boolean anchored)
    {
        return anchored ? anchoredById.get(oid) : inlineById.get(oid);
    }

    /**
     * Pads the list with null up to sect so set has a valid slot; example: size 1 and sect 3 add
     * nulls at 1 to 3, then slot 3 is set.
     */
    public void setHeaderRegion(int sect, PageFrame column)
    {
        for (int ix=headerRegions.size(); ix<=sect; ix++)
            headerRegions.add(null);
        headerRegions.set(sect, column);
    }

    /**
     * A later entry with the same id replaces the earlier one in its map.
     */
    public void addObject(TextEntry ppastTextEntry)
    {
        if (ppastTextEntry.isFlagged())
            anchoredById.put(ppastTextEntry.getId(), ppastTextEntry);
        else
            inlineById.put(ppastTextEntry.getId(), ppastTextEntry);
    }

    public void addSection(ColumnGrid newColumnGrid)
    {
        sections.add(newColumnGrid);
    }

    public int getSectionCount()
    {
        return sections.size();
    }

    public Collection<TextEntry> getAnchoredObjects()
    {
        return anchoredById.values();
    }

    public void setFooterRegion(int sect, PageFrame column) {
        for (int ix=footerRegions.size(); ix<=sect; ix++)
            footerRegions.add(null);
        footerRegions.set(sect, column);
    }

    /**
     * Deletes delta positions starting at pos. If the deletion reaches a later section, the
     * sections after the first are dropped and only the first grid is shifted. If it stays in one
     * section but crosses columns, the columns after the one containing pos are dropped and
     * nothing is shifted; otherwise every section from the first onward is shifted. Returns
     * whether objects were removed, counting map entries in [pos, pos + delta) and, in the last
     * case, objects dropped by the grids.
     */
    public boolean deleteRange(int pos, int delta)
    {
        boolean removed = false;
        ColumnGrid columnGrid;

        // Notify those section that are affected by the change
        int sectFirst = findSectionIndex(pos);
        columnGrid = sections.get(sectFirst);
        int xFirst = columnGrid.findColumnIndex(pos);
        int sectLast = findSectionIndex(pos+delta);
        if (sectFirst != sectLast)
        {
            // Drop all sections after this one
            truncateSections(sectFirst);
            columnGrid.removeAt(pos, delta);
        }
        else
        {
            int xLast = columnGrid.findColumnIndex(pos+delta);
            if (xFirst != xLast)
            {
                // resizeColumns(xFirst) keeps xFirst extra columns, so the column containing pos
                // becomes the last one.
                columnGrid.resizeColumns(xFirst);
            }
            else
            {
                // Delete within all sections starting at this section
                for (int ix= sectFirst, end=sections.size(); ix<end; ix++)
                {
                    columnGrid = sections.get(ix);
                    removed |= columnGrid.removeAt(pos, delta);
                }
            }
        }

        // The tracker is told about the shift from the end of the deleted range.
        changeTracker.shiftPositions(pos + delta, -delta);

        // All objects within the range are deleted
        return removeObjectsInSpan(pos, pos+delta) || removed;
    }

    /**
     * Shifts the section containing textPos and every later one; earlier sections are not touched.
     */
    public void insertRange(int textPos, int rangeWidth)
    {
        for (int ix=findSectionIndex(textPos), end=sections.size(); ix<end; ix++)
        {
            ColumnGrid columnGrid = sections.get(ix);
            columnGrid.insertAt(textPos, rangeWidth);
        }

        changeTracker.shiftPositions(textPos, rangeWidth);
    }

    /**
     * The inline result is saved before the ||, and the anchored call is the left operand, so both
     * maps are always processed.
     */
    public boolean removeObjectsInSpan(int startPos, int endPos)
    {
        boolean removedInline = removeObjectsInRange(inlineById, startPos, endPos);
        return removeObjectsInRange(anchoredById, startPos, endPos) || removedInline;
    }

    /**
     * Counts the entries of one map whose position lies in [startPos, endPos).
     */
    public int countObjectsInRange(int startPos, int endPos, boolean anchored)
    {
        HashMap<Integer, TextEntry> pobjs = anchored ? anchoredById : inlineById;
        int count = 0;
        for (TextEntry entry : pobjs.values())
        {
            if (entry.getPosition() >= startPos && entry.getPosition() < endPos)
                count++;
        }

        return count;
    }

    @Override
    public String toString()
    {
        return sections.toString();
    }

    /**
     * Keeps sections 0..lastSection and removes the rest through a subList view; nothing happens
     * when there are no later sections.
     */
    public void truncateSections(int lastSection)
    {
        if (lastSection+1 < sections.size())
            sections.subList(lastSection+1, sections.size()).clear();
    }

    public ColumnGrid getSection(int sectionIndex)
    {
        return sections.get(sectionIndex);
    }

    /**
     * Returns the section just before the first later section whose set start exceeds pos, with
     * section 0 covering anything before section 1; example: starts [0, 100, 300] and pos 150 give
     * 1. If pos is past all starts, the last section is returned after stepping back over unset
     * ones.
     */
    public int findSectionIndex(int pos)
    {
        int sectionCount = sections.size();
        for (int ix=1; ix<sectionCount; ix++)
        {
            ColumnGrid columnGrid = sections.get(ix);
            int startPos = columnGrid.startPos;
            if (startPos != -1)
            {
                if (pos < startPos)
                    return ix - 1;
            }
        }

        // Search backwards for a section that is not unset
        int ix = sectionCount - 1;
        while (ix > 0 && sections.get(ix).startPos == -1)
            ix--;

        return ix;
    }

    /**
     * Same search as findSectionIndex but over each section's firstWidth. Width 0 maps to section
     * 0, and the fall-through returns the last section without stepping back over unset ones.
     */
    public int findSectionIndexForWidth(int width)
    {
        if (width != 0)
        {
            int sectionCount = sections.size();
            for (int ix=1; ix<sectionCount; ix++)
            {
                ColumnGrid columnGrid = sections.get(ix);
                int startPos = columnGrid.firstWidth;
                if (startPos != -1)
                {
                    if (width < startPos)
                        return ix - 1;
                }
            }

            return sectionCount - 1;
        }
        else
            return 0;
    }

    /**
     * Any index outside the list, including a negative one, gives null, as does a padded null
     * slot.
     */
    public PageFrame getHeaderRegion(int section)
    {
        return (section >= 0 && section < headerRegions.size()) ?
                headerRegions.get(section) : null;
    }

    public PageFrame getFooterRegion(int section)
    {
        return (section >= 0 && section < footerRegions.size()) ?
                footerRegions.get(section) : null;
    }
}
