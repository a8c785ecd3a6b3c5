/*
 * Holds one cell's text together with its row and column; each number starts at -1 and the text at
 * null until set.
 */
package com.fenlerel.office.excel.xlsx;

class CellData {
	protected int id = -1;
	protected String text = null;
	protected int row = -1;
	protected int column = -1;

	public CellData() {

	}

	public void setText(String value) {
		this.text = null;

		if (value != null)
			this.text = value;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public void setRow(int row) {
		this.row = row;
	}
}
