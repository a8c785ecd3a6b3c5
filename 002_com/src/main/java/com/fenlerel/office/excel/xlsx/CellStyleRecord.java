/*
 * Holds one cell style's pending border and font settings, using -1 to mark an index as unset, and
 * applyTo copies only the set ones onto the given style object.
 */
package com.fenlerel.office.excel.xlsx;

class CellStyleRecord {
	public short topBorderIndex = -1;
	public short bottomBorderIndex = -1;
	public short leftBorderIndex = -1;
	public short rightBorderIndex = -1;
	
	public short fontIndex = -1;
	public boolean boldFlag = false;
	public boolean italicFlag = false;
	
	/**
	 * Color values take effect only when the matching index is not -1; an unset index drops its
	 * color as well.
	 */
	public short topBorderColor = 8;
	public short bottomBorderColor = 8;
	public short leftBorderColor = 8;
	public short rightBorderColor = 8;
	public short fontColor = 8;
	
	public CellStyleRecord() {		
	}
	
	public void applyTo(org.apache.poi.hssf.usermodel.k style) {
		assert (style != null);
		if (-1 != topBorderIndex)
		{
			style.bz(topBorderIndex);
			style.dd(topBorderColor);
		}
		
		if (-1 != bottomBorderIndex)
		{
			style.bA(bottomBorderIndex);
			style.de(bottomBorderColor);
		}
		
		if (-1 != leftBorderIndex)
		{
			style.bB(leftBorderIndex);
			style.df(leftBorderColor);
		}
		
		if (-1 != rightBorderIndex)
		{
			style.bC(rightBorderIndex);
			style.dg(rightBorderColor);
		}
		
		if (-1 != fontIndex)
		{
			// italic sets bit 1, bold sets bit 0
			short flags = 0;
			// Plain assignment works here because flags starts at 0: both flags give 3, bold alone
			// 1, italic alone 2.
			if (italicFlag) flags = 2;
			if (boldFlag)  flags |= 1;
			style.b(fontIndex, flags);
			style.dt(fontColor);
		}
	}
	
}
