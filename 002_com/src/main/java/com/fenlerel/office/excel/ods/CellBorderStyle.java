/*
 * Stores border values and colors for the four sides and the diagonal of a cell. applyTo passes
 * only the parts that were set to the given style, so the style keeps its existing values for the
 * other sides.
 */
package com.fenlerel.office.excel.ods;

import org.apache.poi.hssf.usermodel.k;

class CellBorderStyle {

	/**
	 * A value of -1 marks a side as unset, and applyTo then skips both its border value and its
	 * color.
	 */
	public short borderLeft = -1;
	public short borderRight = -1;
	public short borderTop = -1;
	public short borderBottom = -1;
	public short diagonalBorder = -1;
	public boolean diagonalUp = false;
	public boolean diagonalDown = false;
	
	public short leftColor = 8;
	public short rightColor = 8;
	public short topColor = 8;
	public short bottomColor = 8;
	public short diagonalColor = 8;
	
	public CellBorderStyle() {
	}
	
	public void applyTo(k style) {
		assert(style != null);
		
		if (-1 != borderLeft) {
			style.bz(borderLeft);
			style.dd(leftColor);
		}
		if (-1 != borderRight) {			
			style.bA(borderRight);
			style.de(rightColor);
		}
		if (-1 != borderTop) {
			style.bB(borderTop);
			style.df(topColor);
		}
		if (-1 != borderBottom){
			style.bC(borderBottom);
			style.dg(bottomColor);
		}
		
		if (-1 != diagonalBorder) {
			// Down adds 0x02 and up adds 0x01, so both true gives 3 and neither gives 0.
			short diagonalFlags = 0;
			if (diagonalDown) {
				diagonalFlags |= 0x02;
			}
			if (diagonalUp) {
				diagonalFlags |= 0x01;
			}
			style.b((short)diagonalBorder, (short)(diagonalFlags));
			style.dt(diagonalColor);
		}
	}
	
}
