/*
 * Holds one cell's value, display text, font flags, grid position and merge bounds in public
 * fields that callers fill in after either constructor.
 */
package com.fenlerel.office.excel.tableView;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;

public class CellData
{
	public String value, displayText;
	public boolean bold, italic, underlined;
	public int _row, _col, startCol, endCol;
	public int mergeStartRow, mergeEndRow, mergeStartCol, mergeEndCol;
	public int anchorRow;

	String formula;
	HSSFDataFormatter formatter;
	
	public CellData ()
	{
		// The four merge bounds start at -1 as the unset value; every other field keeps its Java
		// default.
		mergeStartRow = mergeEndRow = mergeStartCol = mergeEndCol = -1;
	}
	
	public CellData (CharSequence value, CharSequence displayText,
			boolean bold, boolean italic, boolean underlined)
	{
		// A null value or displayText throws NullPointerException on toString.
		this.value = value.toString();
		this.displayText = displayText.toString();
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		mergeStartRow = mergeEndRow = mergeStartCol = mergeEndCol = -1;
	}
}
