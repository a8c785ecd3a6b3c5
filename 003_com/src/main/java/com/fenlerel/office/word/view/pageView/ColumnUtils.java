/*
 * Combines a ColumnGrid with a SectionPropertiesCache to derive horizontal offsets for columns.
 * Each method moves the cache with updateSection to a column start or text position before reading
 * its section data, so a call leaves the cache repositioned.
 */
package com.fenlerel.office.word.view.pageView;

import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;

public class ColumnUtils {
    /**
     * Here pos is a column index. The method steps back over unset columns and returns 0 if that
     * reaches column 0; otherwise, for each earlier section, it adds the largest extent among that
     * section's columns. A negative extent never beats the starting maximum of 0, so it adds
     * nothing.
     */
    public static int computeColumnWidth(ColumnGrid columnGrid, int pos, SectionPropertiesCache sectionCache)
    {
        if (pos != 0)
        {
            // Skip back to the first non-unset column.
            while (pos > 0 && columnGrid.getColumnStart(pos) == -1)
                pos--;

            if (pos != 0)
            {
                int columnWidth = 0;

                // Scan to the last section that starts before the position.
                sectionCache.updateSection(columnGrid.getColumnStart(pos));

                // Assume sect <= pos
                int sectionX = sectionCache.getFirstSection();

                pos--;

                // Sum up the widths of all sections before this position.
                while (pos >= 0)
                {
                    // Skip all columns that belong to the current section
                    if (columnGrid.getColumnStart(pos) >= sectionX)
                    {
                        // A column starting at or after sectionX belongs to the current section
                        // and adds no width.
                        pos--;
                        continue;
                    }

                    // Find start of previous section
                    int sectionPos = pos;
                    while (sectionPos >= 0 && columnGrid.getColumnStart(sectionPos) == -1)
                        sectionPos--;
                    if (sectionPos < 0)
                        break;

                    sectionCache.updateSection(columnGrid.getColumnStart(sectionPos));
                    // The section is as wide as its widest column
                    int maxColumnWidth = 0;
                    int columnCount = sectionCache.getColumnCount();
                    for (int ix=0; ix<columnCount; ix++)
                    {
                        assert pos-ix >= 0;
                        int nextColumnWidth = columnGrid.getColumnExtent(pos-ix);
                        maxColumnWidth = Math.max(maxColumnWidth, nextColumnWidth);
                    }
                    columnWidth += maxColumnWidth;

                    // Skips the columnCount columns just measured to reach the previous section.
                    pos -= columnCount;
                }

                return columnWidth;
            }
        }

        return 0;
    }

    public static boolean startsAtOrAfter(SectionPropertiesCache sectCache, ColumnGrid columnGrid)
    {
        return sectCache.getFirstSection() >= columnGrid.startPos;
    }

    /**
     * updateSection(firstPageStart) runs after countHiddenColumns, which moves the cache itself,
     * so the offsets are read for the section at firstPageStart. The offset table is indexed by
     * the hidden count, and with no hidden columns the result is 0.
     */
    public static int getCellOffset(ColumnGrid columnGrid, int firstPageStart, SectionPropertiesCache sectCache)
    {
        int totalHidden = 0;
        // 1. Determine starting position
        int x = columnGrid.findColumnIndex(firstPageStart);
        // 2. Find the corresponding section
        totalHidden = countHiddenColumns(columnGrid, x, sectCache);
        // 3. Scan for a column
        sectCache.updateSection(firstPageStart);
        return totalHidden > 0 ?
                sectCache.getColumnOffsets()[totalHidden] : 0;
    }

    /**
     * Walking back from columnIndex, counts the columns that are unset, start after the section's
     * first position, or share that position with the column before them. Example: starts [0, 100,
     * 100, 150], with the cache reporting 100 and columnIndex 3, count 150 and the second 100,
     * then stop at column 1 because column 0 starts at 0, giving 2. If every column up to
     * columnIndex is unset, columnIndex is returned.
     */
    public static int countHiddenColumns(ColumnGrid columnGrid, int columnIndex, SectionPropertiesCache sectionCache)
    {
        assert columnIndex >= 0 && columnIndex < columnGrid.getColumnCount();
        int ix = columnIndex;
        while (columnGrid.getColumnStart(ix) == -1)
        {
            ix--;
            if (ix < 0)
                return columnIndex;
        }

        sectionCache.updateSection(columnGrid.getColumnStart(ix));
        int sect = sectionCache.getFirstSection();

        // Find the first column at position
        int cellIndex = columnIndex;
        int totalHidden = 0;

        while (cellIndex > 0 &&
                (columnGrid.getColumnStart(cellIndex) > sect ||
                        columnGrid.getColumnStart(cellIndex) == sect &&
                                columnGrid.getColumnStart(cellIndex) == columnGrid.getColumnStart(cellIndex-1) ||
                        columnGrid.getColumnStart(cellIndex) == -1))
        {
            totalHidden++;
            cellIndex--;
        }

        return totalHidden;
    }
}
