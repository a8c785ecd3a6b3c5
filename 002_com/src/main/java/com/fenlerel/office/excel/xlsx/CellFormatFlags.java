/*
 * Plain holder of per-cell flags: visibility, selection, font style, a row and column span, merge,
 * outline level and indentation.
 */
package com.fenlerel.office.excel.xlsx;

class CellFormatFlags {
    public CellFormatFlags() {
    }

    public boolean isHidden = false;
    public boolean isSelected = false;
    public boolean isDirty = false;
    
    public boolean isBold = false;
    public boolean isItalic = false;
    public boolean isUnderline = false;
    
    /**
     * -1 marks a span bound that has not been set.
     */
    public int firstRow = -1; 
    public int lastRow = -1;
    public int firstColumn = -1;
    public int lastColumn = -1;    

    public boolean isMerged = false;
    
    public int level = -1;
    public boolean isCollapsed = false;
    
    public int indentLevel = 0;
    public int alignment = 2;
    
}
