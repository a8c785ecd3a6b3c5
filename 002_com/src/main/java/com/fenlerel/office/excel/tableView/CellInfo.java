/*
 * Holds one cell's position, merge bounds, raw and display text, layout flags, alignment and size
 * as public fields that callers fill in directly.
 */
package com.fenlerel.office.excel.tableView;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;

/**
 * Utility that stores information about a cell.
 */
public class CellInfo
{
    public int _row;
    public int _col;
    /**
     * The four merge fields stay -1 until a caller assigns them.
     */
    public int mergeStartRow = -1;
    public int mergeStartColumn = -1;
    public int mergeEndRow = -1;
    public int mergeEndColumn = -1;
    public String text;
    public String displayText;
    public boolean wrapText;
    public boolean shrinkToFit;
    public boolean locked;
    public int alignment;
    String format;
    public int width;
    public int height;

    HSSFDataFormatter formatter;
    
    public CellInfo () {
    }
    
    /**
     * Calls toString on both text arguments, so a null for either throws NullPointerException;
     * position, merge, format and size fields keep their defaults.
     */
    public CellInfo (
        CharSequence text, CharSequence displayText,
        boolean wrapText, boolean shrinkToFit, boolean locked) {
        
        this.text = text.toString();
        this.displayText = displayText.toString();
        this.wrapText = wrapText;
        this.shrinkToFit = shrinkToFit;
        this.locked = locked;
    }
}
