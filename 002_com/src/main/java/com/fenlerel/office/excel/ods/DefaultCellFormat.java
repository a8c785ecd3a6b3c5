/*
 * Holds default horizontal and vertical alignment, indent and wrap values, with no behavior of its
 * own.
 */
package com.fenlerel.office.excel.ods;

class DefaultCellFormat {
	
	public short horizontalAlign = 0;
	public short verticalAlign = 9;
	public short indent = 9;
	public boolean wrapText = false;
	
	public DefaultCellFormat() {
	}
	
}
