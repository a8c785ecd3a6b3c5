/*
 * Picks the style of one table cell from a TableStyle's numbered part styles, using the cell's row
 * and column and six flags. The constructor takes the style and the table size, and setFlags
 * supplies the flags. resolveBorders then merges part styles into one reused CellStyle in a fixed
 * order. Merging only fills slots that are still null, so the part merged first wins for each
 * field and border.
 */
package com.fenlerel.office.OOXML.geometry;

import com.fenlerel.office.OOXML.geometry.drawing.CellStyle;
import com.fenlerel.office.OOXML.geometry.drawing.TableStyle;

public class CellBorderResolver {
	/**
	 * Every resolveBorders call clears and refills this same instance, so a returned reference
	 * changes on the next call.
	 */
	CellStyle cellStyle = new CellStyle();
	TableStyle tableStyle;
	
	boolean leftEdge;
	boolean rightEdge;
	boolean topEdge;
	boolean bottomEdge;
	boolean bandRows;
	boolean bandCols;
	
	/**
	 * These are the last valid indices; with zero rows or columns they are -1 and no cell matches
	 * them.
	 */
	int lastRow;
	int lastCol;
	
	public CellBorderResolver(TableStyle tableStyle, int rows, int cols) {
		this.tableStyle = tableStyle;
		
		lastRow = rows - 1;
		lastCol = cols - 1;
	}
	
	public CellStyle resolveBorders(final int row, final int col) {
		if(tableStyle == null)
			return null; /*no borders*/
		
		clearStyle(cellStyle);

		if(this.leftEdge) {
	        if(this.topEdge) {
	        	if(0 == row && 0 == col) {
	        		mergeStyle(cellStyle, 
	        				tableStyle.getPartStyle(12));
	        	}
	        }
	        if(this.bottomEdge) {
	            if(0 == row && lastCol == col) {
	            	mergeStyle(cellStyle, 
	        				tableStyle.getPartStyle(11));
	            }
	        }
	    }
	    if(this.rightEdge) {
	        if(this.topEdge) {
	            if(lastRow == row && 0 == col) {
	            	mergeStyle(cellStyle, 
	        				tableStyle.getPartStyle(10));
	            }
	        }
	        if(this.bottomEdge) {
	            if(lastRow == row && lastCol == col) {
	            	mergeStyle(cellStyle, 
	        				tableStyle.getPartStyle(9));
	            }
	        }
	    }
	    if(this.leftEdge) {
	        if(0 == row) {
	        	mergeStyle(cellStyle, 
        				tableStyle.getPartStyle(7));
	        }
	    }
	    if(this.rightEdge) {
	        if(lastRow == row) {
	        	mergeStyle(cellStyle, 
        				tableStyle.getPartStyle(8));
	        }
	    }
	    if(this.topEdge) {
	        if(0 == col) {
	        	mergeStyle(cellStyle, 
        				tableStyle.getPartStyle(5));
	        }
	    }
	    if(this.bottomEdge) {
	        if(lastCol == col) {
	        	mergeStyle(cellStyle,
        				tableStyle.getPartStyle(6));		
	        }
	    }
	    
	    // banding
	    if(this.bandCols) {
	        // The index is shifted by one when leftEdge is set, which flips its parity: with
	        // leftEdge, row 0 gives 1 and takes part 2; without it, row 0 gives 0 and takes part
	        // 1.
	        int colId = (this.leftEdge) ? (row + 1) : row;
	        if(0 == (colId & 0x0001)) {
	        	mergeStyle(cellStyle,
        				tableStyle.getPartStyle(1));
	        }
	        else {
	        	mergeStyle 
        		(cellStyle, 
        				tableStyle.getPartStyle(2));
	        	
	        }
	    }
	    if(this.bandRows) {
	        // The same parity rule applies to col, shifted by topEdge: col 3 with topEdge gives 4
	        // and takes part 3.
	        int rowId = (this.topEdge) ? (col + 1) : col;
	        if(0 == (rowId & 0x0001)) {
	        	mergeStyle(cellStyle, 
	        				tableStyle.getPartStyle(3));
	            
	        }
	        else {
	        	mergeStyle
        		(cellStyle, 
        				tableStyle.getPartStyle(4));
	        }
	    }

	    // Part 0 goes last, so it only supplies fields and borders that no earlier part set.
	    mergeStyle(cellStyle, tableStyle.getPartStyle(0));
	    return cellStyle;

	}
	
	/**
	 * Copies each overlay field or border only into slots of base that are still null; a null
	 * overlay changes nothing. The loop reads eight border slots in both objects.
	 */
	private void mergeStyle(CellStyle base, CellStyle overlay) {
		if(overlay == null)
			return;
		
		if(base.cellProperties == null)
			base.cellProperties = overlay.cellProperties;
		if(base.fill == null)
			base.fill = overlay.fill;
		
		for(int i = 0; i < 8; i ++) {
			if(base.borders[i] == null) {
				base.borders[i] = overlay.borders[i];
			}
		}		
	}
	
	private void clearStyle(CellStyle style) {
		style.cellProperties = null;
		style.fill = null;
		for(int i = 0; i < 8; i ++) {
			style.borders[i] = null;
		}
	}
	
	/**
	 * All flags default to false, which skips their parts, so call this before resolveBorders.
	 */
	public void setFlags(boolean topEdge, boolean leftEdge, 
			boolean bottomEdge, boolean rightEdge, boolean bandCols, boolean bandRows) {
		this.topEdge = topEdge;
		this.leftEdge = leftEdge;
		this.bottomEdge = bottomEdge;
		this.rightEdge = rightEdge;
		this.bandCols = bandCols;
		this.bandRows = bandRows;
	}
}
