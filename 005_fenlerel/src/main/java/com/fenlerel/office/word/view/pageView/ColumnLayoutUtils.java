package com.fenlerel.office.word.view.pageView;

import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;

public class ColumnLayoutUtils
{

    // calculate the sum of the column widths that precede the specified column and
    // are not in the same section as that column.
    public static int sumPrecedingWidths(ColumnLayout colLayout, int columnIndex, SectionPropertiesCache sectionProps)
    {
        // The result is the total width of earlier-section column blocks. Each block is as wide as
        // its widest column, and columns of the current section add nothing.
        if (columnIndex == 0)
            return 0;

        // step back to first column with contents
        while (columnIndex > 0 && colLayout.getColumnStart(columnIndex) == -1)
            columnIndex--;

        if (columnIndex == 0)
            return 0;
        
        int blockStartPos;
        int currentColumnStart = colLayout.getColumnStart(columnIndex);
        // This refresh fixes blockStartPos as the start of the current column's section. The
        // refresh inside the loop then reuses the cache for older sections.
        sectionProps.updateSection(currentColumnStart);
        blockStartPos = sectionProps.getStartPosition();

        int blockWidth = 0;
        int prevColIndex = columnIndex - 1;
        while (prevColIndex >= 0)
        {
            // A column starting before the current section belongs to an earlier section. Its
            // section's column count decides how many columns step back together as one block.
            if (colLayout.getColumnStart(prevColIndex) < blockStartPos)
            {
                // step back to first column with contents
                int filledColIndex = prevColIndex;
                while (filledColIndex >= 0 && colLayout.getColumnStart(filledColIndex) == -1)
                    filledColIndex--;
                if (filledColIndex < 0)
                    break;

                // use the section of that column
                sectionProps.updateSection(colLayout.getColumnStart(filledColIndex));

                int columnCount = sectionProps.getColumnCount();
                int maxWidth = 0;
                for (int i = 0; i < columnCount; i++)
                {
                    assert prevColIndex - i >= 0;
                    int colWidth = colLayout.getColumnWidth(prevColIndex - i);
                    if (maxWidth < colWidth)
                        maxWidth = colWidth;
                }

                // getColumnWidth gives -1 for an unknown width, which never beats the initial 0.
                blockWidth += maxWidth;
                prevColIndex -= columnCount;
            }
            else // skip columns that have the same section as us
            {
                prevColIndex--;
            }
        }
        return blockWidth;
    }

    // gets the required total spacing of the column containing the specified position
    // and the columns of its section that precede it.
    public static int getSpacingAt(ColumnLayout colLayout, int pos, SectionPropertiesCache sectionProps)
    {
        int colIndex = colLayout.findColumnForStart(pos);
        // get number of columns in section preceding this one
        int colsBefore = countHiddenColumns(colLayout, colIndex, sectionProps);
        // This refresh must follow countHiddenColumns, which leaves the cache pointing at another
        // position.
        sectionProps.updateSection(pos);
        // colsBefore indexes the section's column position table, so it must be below that table's
        // length.
        return colsBefore > 0 ? sectionProps.getColumnOffsets()[colsBefore] : 0;
    }

    // determines the number of columns preceding the column of the specified index
    // that are in the same section or have no text
    public static int countHiddenColumns(ColumnLayout colLayout, int columnIndex, SectionPropertiesCache sectionProps)
    {
        // If every column from columnIndex back to 0 is empty, all of them count, and the result
        // is columnIndex.
        assert columnIndex >= 0 && columnIndex < colLayout.getColumnCount();

        // skip empty columns
        int lastFilledIndex = columnIndex;
        while (colLayout.getColumnStart(lastFilledIndex) == -1)
        {
            lastFilledIndex--;
            if (lastFilledIndex < 0)
                return columnIndex;
        }
        
        sectionProps.updateSection(colLayout.getColumnStart(lastFilledIndex));
        int start = sectionProps.getStartPosition();

        int retVal = 0;

        for (int i = columnIndex; i > 0; )
        {
            int colStart = colLayout.getColumnStart(i);
            // The walk moves back while a column starts inside the section, shares the section
            // start with its predecessor, or is empty. It stops at the first column that opens the
            // section.
            if (colStart > start ||
                    (colStart == start && colStart == colLayout.getColumnStart(i - 1)) ||
                    colLayout.getColumnStart(i) == -1)
            {
                i--;
                retVal++;
            }
            else
            {
                break;
            }
        }

        return retVal;
    }

    /**
     * The cache must already be refreshed for the section in question.
     */
    public static boolean isAfterStart(SectionPropertiesCache cache, ColumnLayout colLayout)
    {
        // true if the section starts at or after the start of the row
        return cache.getStartPosition() >= colLayout.startPos;
    }
}
