/*
 * Plain mutable holder for one cell's protection, layout, border and alignment settings, with no
 * logic of its own.
 */
package com.fenlerel.office.excel.xlsx;

class CellFormat
{
	public boolean locked;
	public boolean hidden; 
	public boolean wrapped;
	public boolean shrinkToFit;
	public boolean merged;
	public boolean quotePrefix;
	public int 	   leftBorder;
	public int     rightBorder;
	public int     topBorder;
	public int     bottomBorder;
	public boolean indented;
	public int     rotation;
	public boolean justified;
	public int     horizontalAlign;
	public int     verticalAlign;	
	
	/**
	 * Every flag starts false; only the four borders and rotation (at -1) and vertical alignment
	 * (at 2) start non-zero.
	 */
	public CellFormat()
	{
		super();
		
		locked          = false;
		hidden          = false;
		wrapped         = false;
		shrinkToFit     = false;
		merged          = false;
		quotePrefix     = false;
		leftBorder      = -1;
		rightBorder     = -1;
		topBorder       = -1;
		bottomBorder    = -1;
		indented        = false;
		rotation        = -1;
		justified		= false;	
		horizontalAlign = 0;
		verticalAlign   = 2;
	}
};
