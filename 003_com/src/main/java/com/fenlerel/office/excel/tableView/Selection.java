package com.fenlerel.office.excel.tableView;

import java.io.Serializable;

import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.usermodel.aj;

/**
 * A selection on a single sheet
 */
public class Selection implements Serializable, Cloneable
{
	/**
	 * Must stay fixed so serialized selections still load.
	 */
	private static final long serialVersionUID = -3390603743901287796L;

	/**
	 * Bounds are inclusive. 0x7fffffff marks "to the end of the sheet".
	 */
	public int top = 0;
	public int bottom = 0;
	public int left = 0;
	public int right = 0;

	/***
	 * Indicates that the entire selection are full rows
	 */
	public boolean bRowSelected = false;

	/***
	 * Indicates that the entire selection are full colums
	 */
	public boolean bColSelected = false;

	/**
	 * Selected row
	 */
	public int selRow;
    
	/**
	 * Selected col
	 */
	public int selCol;
    
	/**
	 * Determines if the selection includes all/whole columns.
	 *  
	 * @return true if all columns are selected
	 */
	public boolean isAllColumns() {
	    // Only the sentinel from setRange, selectRow or selectAll satisfies this.
	    return (left == 0 && right >= Integer.MAX_VALUE);
	}

	/**
     * Determines if the selection includes all/whole rows.
     *  
     * @return true if all rows are selected
     */
	public boolean isAllRows() {
        return (top == 0 && bottom >= Integer.MAX_VALUE);
	}
	
	/**
	 * Creates a copy of the current object.
	 * 
	 * @return the copy of the object
	 */
	public Selection copy() {
        try{
            // All fields are primitives, so the shallow clone is independent of the original. Null
            // is returned only if cloning fails.
            return (Selection) super.clone();
        } catch (CloneNotSupportedException ignored) {
            return null;
        }
	}

    /***
     * Indicates if only one cell is selected
     * @return bool
     */
    public boolean isSingleCell()
    {
        return left == right && top == bottom;
    }

	/***
	 * Performs a new selection
	 * @param nRow
	 * @param nCol
	 */
	public void selectCell(int nRow, int nCol)
	{
       // -1 acts as a wildcard: both -1 select everything, and a single -1 selects the whole row
       // or column.
       if(nRow == -1)
        {
            if (nCol == -1) 
            {
                selectAll();
            } 
            else 
            {
                selectColumn(nCol);
            }
        }
        else if (nCol == -1) 
        {
            selectRow(nRow);
        } 
        else 
        {
            top = bottom = nRow;
            left = right = nCol;
            
            bRowSelected = false;
            bColSelected = false;
        }

		// This overrides the cursor that selectRow, selectColumn or selectAll set, so a -1
		// argument stays as the cursor.
		selRow = nRow;
		selCol = nCol;    
	}

	/**
	 * Used to update the current selection.
	 * 
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 * @param selRow the cursor row
	 * @param selCol the cursor column
	 */
	public void setRange(int top, int left, int bottom, int right,
                        int selRow, int selCol) 
    {
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;

		// -1 in either column bound means every column, e.g. setRange(2,-1,5,3,2,0) gives rows
		// 2..5 across all columns with bRowSelected true.
		if (this.left == -1 || this.right == -1) {
		    this.left = 0;
		    this.right = 0x7fffffff;
		}

		if (this.top == -1 || this.bottom == -1) {
		    this.top = 0;
		    this.bottom = 0x7fffffff;
		}

		this.selRow = selRow;
		this.selCol = selCol;

		// Whole columns spanned means full rows are selected, and the reverse for bColSelected.
		bRowSelected = isAllColumns();
		bColSelected = isAllRows();
	}
	
	/**
	 * Determines if the current selection intersects with the given
	 * rectangle.
	 * 
	 * @param rect
	 * @return true if the selection intersects with the rectangle.
	 */
	public boolean intersects(IntRect rect) {
	    if (rect == null) {
	        return false;
	    }
	    // The range holds rows in left..top and columns in right..bottom, as the table view fills
	    // it. Inclusive overlap, e.g. rows 2..5 meet rect rows 5..8. A whole-column selection spans
	    // every row, so the row test is skipped.
	    if (!(bColSelected || rect.left <= bottom && rect.top >= top)) {
	        return false;
	    }
	    if (!(bRowSelected || rect.right <= right && rect.bottom >= left)) {
	        return false;
	    }
	    return true;
	}

    @Override
    public Object clone() {
        return copy();
    }

	/**
	 * Copies the values from the given selection in to the current
	 * selection object.
	 * 
	 * @param theSelect
	 */
    public void copyFrom(Selection theSelect) {
        top = theSelect.top;
        bottom = theSelect.bottom;
        left = theSelect.left;
        right = theSelect.right;
        selRow = theSelect.selRow;
        selCol = theSelect.selCol;
        bRowSelected = theSelect.bRowSelected;
        bColSelected = theSelect.bColSelected;
    }

    /**
     * Selects a given row
     * @param nRow
     */
	public void selectRow(int nRow) {
        bRowSelected = true;
        bColSelected = false;
        top = bottom = nRow;
        left = 0;
        right = 0x7fffffff;
        selRow = nRow;
        selCol = 0;
	}

    /**
     * Selects a given column
     * @param nCol
     */
	public void selectColumn(int nCol) {
        bRowSelected = false;
        bColSelected = true;
        top = 0;
        bottom = 0x7fffffff;
        left = right = nCol;
        selRow = 0;
        selCol = nCol;
	}
	
	/**
	 * Checks if a given row is part of the selection.
	 * 
	 * @param row the row to check
	 * @return true if the row is within the selection range.
	 */
	public boolean containsRow(int row) {
	    // Ignores the flags and relies on the sentinel bounds for whole selections.
	    return row <= bottom && row >= top;
	}
	
	/**
     * Checks if a given column is part of the selection.
     * 
     * @param col the column to check
     * @return true if the column is within the selection range.
     */
    public boolean containsColumn(int col) {
        return col >= left && col <= right;
    }
    
    /**
     * Extends the selection to the least rectangle area that contains both the
     * current selection and the given parameters.
     * 
     * @param top
     * @param left
     * @param bottom
     * @param right
     */
    public void extend(int top, int left, int bottom, int right) {
        // The assert only runs with assertions enabled. Otherwise full-row or full-column
        // selections are widened too, and their flags are left as they were.
        assert(!bRowSelected && !bColSelected);
        if (top < this.top) {
            this.top = top;
        }
        if (left < this.left) {
            this.left = left;
        }
        if (bottom > this.bottom) {
            this.bottom = bottom;
        }
        if (right > this.right) {
            this.right = right;
        }
    }

	/**
	 * Selects entire sheet
	 */
    public void selectAll() {
       bRowSelected = true;
       bColSelected = true;
       left = 0;
       right = 0x7fffffff;
       top = 0;
       bottom = 0x7fffffff;
       selRow = 0;
       selCol = 0;
    }

    /***
     * Returns the current selection as string
     */
	@Override
	public String toString()
	{
		// Any failure returns the empty string, since rc is only assigned once the whole text is
		// built.
		String rc = "";
		try
		{
			if (this.bRowSelected) {
				// Rows are shown 1-based, e.g. top 0 and bottom 2 give "1:3". When every column is
				// selected too, the range runs to aj.blM() + 1.
				rc = (this.bColSelected)
					? "1:" + String.valueOf(aj.blM() + 1)
					: String.valueOf(this.top + 1) + ":" + String.valueOf(this.bottom + 1);
			} 
			else if (this.bColSelected)
			{
		        rc = d.getColumnName(this.left)
						+ ":"
						+ d.getColumnName(this.right);
			}
			else
			{
		        // A single cell shows as column name plus 1-based row, e.g. left 0, top 4 gives
		        // the name of column 0 followed by "5".
		        if (isSingleCell()) {
		            rc = d.getColumnName(this.left)
		                    + String.valueOf(this.top + 1);
		        } else {
		            rc = d.getColumnName(this.left)
		                    + String.valueOf(this.top + 1)
		                    + ":"
		                    + d.getColumnName(this.right)
		                    + String.valueOf(this.bottom + 1);
		        }
			}
		}
		catch(Throwable t)
		{}

		return rc;
	}
}
