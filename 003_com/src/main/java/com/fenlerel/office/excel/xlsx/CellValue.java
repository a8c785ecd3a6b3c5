/*
 * Holds one parsed cell's column, row, text and style, with -1 and null marking values not yet set
 * until callers fill them through the setters.
 */
package com.fenlerel.office.excel.xlsx;

class CellValue
{
    protected int column;
    protected String text;
    protected int row;
    protected int style;
    
    public CellValue() {
        this.column = -1;
        this.text = null;
        this.row = -1;
        this.style = -1;
    }
    
    public void setText(final String t) {
        this.text = null;
        if (t != null) {
            this.text = t;
        }
    }
    
    public void setStyle(final int s) {
        this.style = s;
    }
    
    public void setRow(final int r) {
        this.row = r;
    }
}
