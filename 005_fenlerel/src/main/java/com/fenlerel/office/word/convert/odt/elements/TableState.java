/*
 * Tracks a table's column layout and its current row position so each cell can be given a width
 * and a vertical-merge state. Column handlers fill the column list; each cell then calls nextCell
 * in document order, and reset marks a row boundary. Column spans are handled by skipping the
 * following cells. Row spans are handled by an inner tracker that compares each row's cells with
 * the cells recorded for the row before.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.util.ArrayList;

public class TableState
{
    public static class ColumnEntry
    {
        /**
         * All columns in one entry share this width.
         */
        private WidthProperty width;
        /**
         * How many consecutive columns this entry stands for; addColumns can set it above 1.
         */
        private int count = 1;
        
        public ColumnEntry(WidthProperty width)
        {
            this.width = width;
        }

        public WidthProperty getWidth()
        {
            return width;
        }
    }
    
    public TableState()
    {
        columns = new ArrayList<ColumnEntry>();
        columnCount = 0;
        columnIndex = 0;
        spanRemaining = 0;
        
        spanTracker = new SpanTracker();
    }
    
    private ArrayList<ColumnEntry> columns;
    /**
     * The sum of count over all entries, not the number of list entries.
     */
    private long columnCount;

    /**
     * Zero-based column where the next cell starts; it moves forward by each cell's column span.
     */
    private int columnIndex;
    /**
     * How many upcoming cells are still covered by the last cell's column span; each of them gets
     * a null result.
     */
    private int spanRemaining;
    
    private SpanTracker spanTracker;
    
    public void addColumn(WidthProperty width)
    {
        columns.add(new ColumnEntry(width));
        ++columnCount;
    }
    
    public void addColumns(WidthProperty width, int count)
    {
        // A count of zero or less adds nothing, so columnCount stays the sum of the entry counts.
        if(count <= 0)
            return;
        
        ColumnEntry entry = new ColumnEntry(width);
        entry.count = count;
        columns.add(entry);
        columnCount += count;
    }
    
    /**
     * Walks the run-length entries and subtracts each count until the index falls inside one. With
     * entries of counts 2 and 1, index 2 skips the first (2 becomes 0) and returns the second. An
     * index at or past columnCount returns null.
     */
    private ColumnEntry columnAt(long index)
    {
        for(ColumnEntry ce : columns)
        {
            if(index < ce.count)
                return ce;
            
            index -= ce.count;
        }
        
        return null;
    }
    
    public static class CellResult
    {
        public CellProperties cellProperties;
        
        /**
         * Width of all spanned columns added together, or only the first column's width when their
         * width types differ.
         */
        public WidthProperty width;
        public boolean startsSpan;
        public IntProperty spanFlag;
    }
    
    /**
     * Returns null while spanRemaining is positive, when the span tracker returns null, or when
     * columnIndex is already at or past columnCount. In the last two cases spanRemaining is still
     * set from the span and columnIndex does not move.
     */
    public CellResult nextCell(int columnsSpanned, int rowsSpanned, CellProperties cellProperties)
    {
        CellResult result = null;
        
        if(spanRemaining > 0)
        {
            --spanRemaining;
        }
        else
        {
            SpanTracker.SpanEntry entry = spanTracker.record(columnsSpanned, rowsSpanned, cellProperties);
            
            if(entry != null)
            {
                result = new CellResult();
                // A cell continuing a vertical span takes its column and row spans from the cell
                // above, not from its own attributes.
                columnsSpanned = entry.columnsSpanned;
                rowsSpanned = entry.rowsSpanned;
                
                result.startsSpan = false;
                
                if(entry.groupId != -1)
                {
                    result.spanFlag = IntProperty.create(1);
                    result.startsSpan = true;
                    result.cellProperties = entry.cellProperties;
                }
                else if(rowsSpanned > 1)
                {
                    result.spanFlag = IntProperty.create(0);
                }
                
                // The next columnsSpanned - 1 calls return null for the cells this span covers.
                spanRemaining = columnsSpanned-1;
                
                if(columnIndex < columnCount)
                {
                    // The width starts with the first spanned column; the loop below adds the
                    // others.
                    result.width = columnAt(columnIndex).getWidth();
                    int totalWidth = result.width.getValue();
                    
                    // Clamped to columnCount, so a span reaching past the known columns only adds
                    // the columns that exist.
                    long end = Math.min((long)columnIndex + columnsSpanned, columnCount);
                    long runStart = 0;
                    
                    for(ColumnEntry ce : columns)
                    {
                        if(runStart >= end)
                            break;
                        
                        // Each entry covers columns runStart up to runStart + count. Only its
                        // overlap with columnIndex + 1 up to end is added. For example, with
                        // entries (100, count 2) and (50, count 1), columnIndex 0 and a span of 3,
                        // the first entry adds 100 for column 1 and the second adds 50, giving
                        // 250.
                        long from = Math.max(runStart, (long)columnIndex + 1);
                        long to = Math.min(runStart + ce.count, end);
                        runStart += ce.count;
                        
                        if(from >= to)
                            continue;
                        
                        // If one spanned column has a different width type, values of different
                        // types are not added together; the cell keeps only its first column's
                        // width.
                        if(ce.getWidth().getType() != result.width.getType())
                        {
                            columnIndex += columnsSpanned;
                            return result;
                        }
                        
                        totalWidth += ce.getWidth().getValue() * (int)(to - from);
                    }
                    
                    columnIndex += columnsSpanned;
                    result.width = new WidthProperty(result.width.getType(), totalWidth);
                    return result;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Marks a row boundary: the column position and pending column span go back to zero, and the
     * cells recorded for the row just finished become the reference for the next row's row spans.
     */
    public void reset()
    {
        columnIndex = 0;
        spanRemaining = 0;
        
        spanTracker.beginRow();
    }
    
    /**
     * Keeps the cells recorded for the current row and for the previous row. For each new cell, it
     * finds which previous-row cell sits above it by counting columns through the previous row's
     * spans.
     */
    private class SpanTracker
    {
        public SpanTracker()
        {
        }
        
        private class SpanEntry
        {
            /**
             * -1 means the cell does not continue a vertical span. Otherwise it holds the
             * previous-row index plus one of the cell it continues.
             */
            public int groupId = -1;
            public int columnsSpanned;
            public int rowsSpanned;
            
            public CellProperties cellProperties;
            
            public SpanEntry(int columnsSpanned, int rowsSpanned, CellProperties cellProperties)
            {
                this.columnsSpanned = columnsSpanned;
                this.rowsSpanned = rowsSpanned;
                this.cellProperties = cellProperties;
            }
        }
        
        private ArrayList<SpanEntry> currentSpans = new ArrayList<SpanEntry>();
        /**
         * Null until the first beginRow, so on the first row no cell can be matched against a row
         * above.
         */
        private ArrayList<SpanEntry> previousSpans = null;
        
        /**
         * Index into previousSpans of the cell above the current column position.
         */
        private int index = 0;
        /**
         * Columns still left in previousSpans at index before moving on to the next previous-row
         * cell.
         */
        private int remainingInSpan = 0;
        
        public SpanEntry record(int columnSpan, int rowSpan, CellProperties cellProperties)
        {
            SpanEntry entry = new SpanEntry(columnSpan, rowSpan, cellProperties);
            // The entry is added even when the lookup below fails and null is returned, so the
            // next row still sees it.
            currentSpans.add(entry);
            
            if(previousSpans != null)
            {
                SpanEntry prevSpan = null;
                
                try
                {
                    prevSpan = previousSpans.get(index);
                }
                catch(Exception ex)
                {
                    if(DebugFlags.DEBUG)
                        ex.printStackTrace();
                    
                    // An index past the end of the previous row, for example when this row has
                    // more cells than the last one, produces a null result.
                    return null;
                }
                
                if(prevSpan.rowsSpanned > 1)
                {
                    // The cell above still spans rows, so this cell continues it with one row
                    // fewer. For example, rowsSpanned 3 above becomes 2 here, and the next row
                    // gets 1.
                    entry.rowsSpanned = prevSpan.rowsSpanned-1;
                    entry.columnsSpanned = prevSpan.columnsSpanned;
                    entry.cellProperties = prevSpan.cellProperties;
                    entry.groupId = index+1;
                    
                    columnSpan = entry.columnsSpanned;
                    rowSpan = entry.rowsSpanned;
                }
                
                // Consumes this cell's column width from the previous row's spans. For example,
                // with previous spans [2, 1], a 1-column cell leaves remainingInSpan at 1 with
                // index 0; the next 1-column cell brings it to 0 and advances to index 1.
                while(columnSpan > 0)
                {
                    if(remainingInSpan >= columnSpan)
                    {
                        remainingInSpan -= columnSpan;
                        columnSpan = 0;
                        
                        if(remainingInSpan == 0)
                            advance();
                    }
                    else
                    {
                        columnSpan -= remainingInSpan;
                        advance();
                    }
                }
            }
            
            return entry;
        }
        
        private void advance()
        {
            ++index;
            
            // Past the last previous-row cell, remainingInSpan is left unchanged.
            if(index < previousSpans.size())
                remainingInSpan = previousSpans.get(index).columnsSpanned;
        }
        
        public void beginRow()
        {
            previousSpans = currentSpans;
            currentSpans = new ArrayList<SpanEntry>();
            
            index = 0;
            // Expects the row just finished to have recorded at least one cell, because entry 0 is
            // read without a size check.
            remainingInSpan = previousSpans.get(index).columnsSpanned;
        }
    };
}
