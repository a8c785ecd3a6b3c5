/*
 * Builds the effective style of each table cell by layering parts of a TableStyle, looked up by
 * index: the four corner parts, the first and last row and column parts, the row and column band
 * parts, and last the whole-table part at index 0. The flags given to setFlags decide which of the
 * corner, edge and band parts can apply; until it is called they are all false, so only part 0 is
 * merged. Merging fills only slots that are still null, so the first part that supplies a slot
 * wins and later parts only fill gaps.
 */
package com.fenlerel.office.OOXML.shape;

import com.fenlerel.office.OOXML.shape.theme.TableStyle;
import com.fenlerel.office.OOXML.theme.TableCellStyle;

/**
 * Every getCellStyle call returns the same TableCellStyle object, so a caller must use it before
 * asking for the next cell.
 */
public class CellBorderResolver 
{
    TableStyle tableStyle;
    TableCellStyle cellStyle=new TableCellStyle();
    boolean firstCol,lastCol,firstRow,lastRow,bandRows,bandCols;
    /**
     * Both are derived from the counts minus one: for 3 rows lastRowIndex is 2, and a count of 0
     * gives -1, which no real index matches.
     */
    int lastRowIndex,lastColIndex;
    
    public CellBorderResolver(TableStyle style,int rowCount, int colCount)
    {
        tableStyle=style;
        lastRowIndex=rowCount-1;
        lastColIndex=colCount-1;
    }
    
    private void clearStyle(TableCellStyle style)
    {
        style.textStyle=null;
        style.fill=null;
        // Eight border slots are cleared because the same object is reused and merging only fills
        // null slots; a value left over from the previous cell would block every later part for
        // that slot.
        for(int i=0;i<8;i++)
        {
            style.borders[i]=null;
        }
    }
    
    /**
     * A null ref is skipped, so a part the style lacks adds nothing.
     */
    private void mergeStyle(TableCellStyle cellStyle, TableCellStyle ref)
    {
        if(ref!=null)
        {
            if(cellStyle.textStyle==null){
                cellStyle.textStyle=ref.textStyle;
            }
            if(cellStyle.fill==null){
                cellStyle.fill=ref.fill;
            }
            for(int i=0;i<8;i++)
            {
                if(cellStyle.borders[i]==null){
                    cellStyle.borders[i]=ref.borders[i];
                }
            }
        }
    }
    
    public TableCellStyle getCellStyle(int rowIndex, int colIndex)
    {
        // With no table style the result is null and the shared object is left as it is.
        if(tableStyle==null)
        {
            return null;
        }
        clearStyle(cellStyle);
        // parts of the table style by index, the most specific merged first
        if(firstRow && firstCol && rowIndex==0 && colIndex==0)
        {
            mergeStyle(cellStyle,
                    tableStyle.getTableStyleCellStyle(12));
        }
        if(firstRow && lastCol && rowIndex==0 && colIndex==lastColIndex)
        {
            mergeStyle(cellStyle,
                tableStyle.getTableStyleCellStyle(11));
        }
        if(lastRow && firstCol && rowIndex==lastRowIndex && colIndex==0)
        {
            mergeStyle(cellStyle,
                tableStyle.getTableStyleCellStyle(10));
        }
        if(lastRow && lastCol && rowIndex==lastRowIndex && colIndex==lastColIndex)
        {
            mergeStyle(cellStyle,
                tableStyle.getTableStyleCellStyle(9));
        }
        if(firstRow && rowIndex==0)
        {
            mergeStyle(cellStyle,
                    tableStyle.getTableStyleCellStyle(7));
        }
        // In a one-row table both row parts apply, and the first-row part wins for every slot it
        // sets because it is merged earlier; the first and last column parts behave the same way
        // in a one-column table.
        if(lastRow && rowIndex==lastRowIndex)
        {
            mergeStyle(cellStyle,
                    tableStyle.getTableStyleCellStyle(8));
        }
        if(firstCol && colIndex==0)
        {
            mergeStyle(cellStyle,
                    tableStyle.getTableStyleCellStyle(5));
        }
        if(lastCol && colIndex==lastColIndex)
        {
            mergeStyle(cellStyle,
                    tableStyle.getTableStyleCellStyle(6));
        }
        if(bandRows)
        {   
            // Parity counts from index 0 whatever firstRow is: row 0 takes part 2, row 1 takes
            // part 1, row 2 takes part 2 again.
            if((rowIndex&1)==0)
            {
                mergeStyle(cellStyle,
                    tableStyle.getTableStyleCellStyle(2));
            }
            else
            {
                mergeStyle(cellStyle,
                    tableStyle.getTableStyleCellStyle(1));
            }
        }
        if(bandCols)
        {   
            if((colIndex&1)==0)
            {
                mergeStyle(cellStyle,
                    tableStyle.getTableStyleCellStyle(4));
            }
            else
            {
                mergeStyle(cellStyle,
                    tableStyle.getTableStyleCellStyle(3));
            }
        }
        
        // The whole-table part is merged last, so it only fills slots no more specific part has
        // set.
        mergeStyle(cellStyle,
            tableStyle.getTableStyleCellStyle(0));
        
        return cellStyle;
    }
    
    /**
     * The parameter order (firstCol, firstRow, lastCol, lastRow, bandCols, bandRows) differs from
     * the field order, so callers must pass the flags by position; call this before getCellStyle.
     */
    public void setFlags(boolean firstCol, boolean firstRow, boolean lastCol,
            boolean lastRow, boolean bandCols, boolean bandRows)
    {
        this.firstRow=firstRow;
        this.firstCol=firstCol;
        this.lastRow=lastRow;
        this.lastCol=lastCol;
        this.bandRows=bandRows;
        this.bandCols=bandCols;
    }
}
