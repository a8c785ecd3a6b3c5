package com.fenlerel.office.excel.commands;

import java.util.ArrayList;

import org.apache.poi.hssf.a.p;
import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.f;

/**
 * Iterates over a rectangular range of cells, returning the row, the column and
 * the style index of each cell. Instead of iterating over rows first and then over
 * the cells in those rows, the range is stored as runs: a run is a contiguous
 * sequence of cells that all have the same style. Cells without a style get -1.
 */
public class CellRangeIterator {

	private int firstRow;
	private int firstCol;
	private int rowCount;
	private int colCount;
	/**
	 * Runs cover exactly rowCount * colCount cells in row-major order from (firstRow, firstCol),
	 * so the _count values always add up to that product.
	 */
	ArrayList<Run> runs = new ArrayList<Run>();
	Cursor2 cursor = new Cursor2();
	/**
	 * Adjacent runs never share a format index. A count with the same index as the last run
	 * extends it, so a 3x4 range with no styled cells becomes one run of 12.
	 */
	private void appendRun(short formatIndex, int count) {
		if (runs.size() == 0 || runs.get(runs.size()-1).formatIndex != formatIndex)
			runs.add(new Run(formatIndex, count));
		else
			runs.get(runs.size()-1)._count += count;
	}


	/**
	 * Like next(), but also skips the cells of a row past nBookMaxCols and ends iteration once the
	 * row passes nBookMaxRows. remaining may go negative while skipping, and the loop below
	 * carries that deficit into the following runs.
	 */
	public void advance(int nBookMaxCols, int nBookMaxRows) {
		assert(!isDone());

		cursor.col++;

		if (cursor.col > nBookMaxCols || cursor.col >= firstCol + colCount) {
			// skip the rest of the row
			cursor.remaining -= colCount - (cursor.col - firstCol);
			cursor.row ++;
			cursor.col = firstCol;
		}
		cursor.remaining--;

		if (cursor.row > nBookMaxRows) {
			cursor.runIndex = runs.size();
			cursor.remaining = 0;
			return;
		}

		while (cursor.remaining <= 0) {
			cursor.runIndex++;
			if (cursor.runIndex >= runs.size()) {
				cursor.remaining = 0;
				return;
			}
			cursor.remaining += runs.get(cursor.runIndex)._count;
		}
	}


	public void buildRuns(aj sheet, b range) {
		firstRow = range.aXz();
		firstCol = range.aWD();
		rowCount = range.aXA() - firstRow + 1;
		colCount = range.aWE() - firstCol + 1;

		int rowIndexLimit = sheet.getLastRowNum();
		int rowsToProcess;
		// Rows past the sheet's getLastRowNum() limit are not read. Their cells are added after the loop as
		// a single -1 run.
		if (rowIndexLimit < range.aXA()) {
			if (rowIndexLimit - range.aXz() >= 0) { // row exist
				rowsToProcess = rowIndexLimit - range.aXz() + 1;
			} else { // row doesn't exist!
				rowsToProcess = 0;
			}
		}
		else {
			rowsToProcess = rowCount;
		}
		int colIndexLimit = sheet.blX();
		int colsToProcess;
		if (colIndexLimit < range.aWE()) {
			if (colIndexLimit - range.aWD() > 0) { // col exist
				colsToProcess = colIndexLimit - range.aWD();
			} else { // col doesn't exist!
				colsToProcess = 0;
			}
		}
		else {
			colsToProcess = colCount;
		}


		p.getDefaultXfIndex();
		for (int r = 0; r < rowsToProcess; r++) {
			af row = sheet.FJ(range.aXz() + r);
			// A missing row still takes colCount cells, so the row-major count stays aligned.
			if (row == null) {
				if (colCount > 0)
					appendRun((short)-1, colCount);
				continue;
			}
			for (int c = 0; c < colsToProcess; c++) {
				f cell = row.FF(range.aWD() + c);
				if (cell != null) {
					appendRun(cell.bit(), 1);
				} else {
					appendRun((short)-1, 1);
				}
			}

			// Pad columns past colsToProcess with -1 so that every row stays exactly colCount
			// cells.
			if (colCount - colsToProcess > 0)
				appendRun((short)-1,  colCount - colsToProcess);
		}

		if (rowCount - rowsToProcess > 0) {
			appendRun((short)-1, (rowCount - rowsToProcess) * colCount);
		}

		// With no runs, remaining starts at 0 and isDone() is true at once.
		cursor.col = firstCol;
		cursor.row = firstRow;
		cursor.runIndex = 0;
		cursor.remaining = (runs.size() > 0) ? runs.get(0)._count : 0;
	}

	/**
	 * Single-column variant: one cell per row at column 0, with the index taken from the row and
	 * not from its cells. Rows that are absent, or for which blB() is false, get -1.
	 */
	public void buildColumnRuns(aj sheet, b range) {
		assert range.bmT();
		firstRow = range.aXz();
		firstCol = 0;
		rowCount = range.aXA() - firstRow + 1;
		colCount = 1;

		int rowIndexLimit = sheet.getLastRowNum();
		int rowsToProcess;
		if (rowIndexLimit < range.aXA()) {
			if (rowIndexLimit - range.aXz() >= 0) { // row exist
				rowsToProcess = rowIndexLimit - range.aXz() + 1;
			} else { // row doesn't exist!
				rowsToProcess = 0;
			}
		}
		else {
			rowsToProcess = rowCount;
		}

		for (int r = 0; r < rowsToProcess; r++) {
			af row = sheet.FJ(range.aXz() + r);
			short rowIndex = -1;
			if (row != null && row.blB()) {
				p.getDefaultXfIndex();
				rowIndex = row.blC().bcU();
			}
			appendRun(rowIndex, 1);
		}

		if (rowCount - rowsToProcess > 0)
			appendRun((short)-1, rowCount - rowsToProcess);

		cursor.col = firstCol;
		cursor.row = firstRow;
		cursor.runIndex = 0;
		cursor.remaining = (runs.size() > 0) ? runs.get(0)._count : 0;
	}


	public boolean isDone() {
		return cursor.runIndex >= runs.size() && cursor.remaining == 0;
	}



	/**
	 * Only valid while isDone() is false. Otherwise runIndex is past the end of runs and get()
	 * throws.
	 */
	public CellPosition getPosition() {
		return new CellPosition(cursor.row,cursor.col,runs.get(cursor.runIndex).formatIndex);
	}



	/**
	 * Steps to the following cell, wrapping to firstCol on the next row, and moves to the next run
	 * when the current one is used up.
	 */
	public void next() {
		assert(!isDone());
		cursor.col++;

		if (cursor.col >= firstCol + colCount) {
			assert cursor.col == firstCol + colCount;
			cursor.row ++;
			cursor.col = firstCol;
		}
		cursor.remaining--;
		if (cursor.remaining == 0) {
			cursor.runIndex++;
			cursor.remaining = (cursor.runIndex < runs.size()) ? runs.get(cursor.runIndex)._count : 0;
		}
	}

	class Run {
		short formatIndex;
		int _count;

		Run(short formatIndex, int count) {
			this.formatIndex = formatIndex;
			this._count = count;
		}
	}

	class CellPosition {
		int _row;
		int _col;
		short formatIndex; // Format index of the current cell

		public CellPosition(int row, int col, short formatIndex) {
			_row = row;
			_col = col;
			this.formatIndex = formatIndex;
		}
	}

	class Cursor2 {
		int row;
		int col;
		int runIndex;
		int remaining;
	}

}
