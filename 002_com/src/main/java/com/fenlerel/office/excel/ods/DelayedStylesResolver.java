/*
 * Records styles and row, column and cell ranges during parsing, then writes them to the sheet in
 * one pass. registerStyle turns each Style into an index into a shared list, deduplicated by name,
 * and ranges keep only those indexes, with -1 meaning no style. Cells always join the most
 * recently added row range, so addRowRange must come before addCell or addCellToLastRow.
 * splitLongRanges can trim and drop row ranges, and resolveRows picks a small or big path by row
 * count. Both paths push styles onto the shared StyleStack before reading properties or calling
 * the ShapeAnchor applier, then pop as many.
 */
package com.fenlerel.office.excel.ods;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.util.UnitConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.k;

/**
 * Collects row, column and cell styles while parsing and applies them
 * to the sheet afterwards.
 */

public class DelayedStylesResolver {
	
	private am _sheet;
	private ShapeAnchor styleApplier;
	
	private StyleStack styleStack;
	
	/**
	 * Both are created on the first registerStyle with a non-null style, and the apply methods
	 * index into styles for any stored index other than -1.
	 */
	private List<Style> styles;
	private Map<String, Integer> styleIndexes;
	
	private List<CellRange> columnRanges;
	private List<RowRange> rowRanges;
	
	/**
	 * Row objects by row number, seeded by addRowRange under each range's first row and filled on
	 * demand from _sheet.Lo, which also bumps rowCount.
	 */
	private SparseArray<ai> rowsByIndex;
	
	private int[] unusedColumnIndexes;
	/**
	 * Column style index for columns 0 to 255, or -1 for none. It is filled from the column ranges
	 * before any rows are applied, because applyCellRangeStyle falls back to it.
	 */
	private int[] columnStyleIndexes;
	/**
	 * Start rows of row ranges that received a cell through addCell; splitLongRanges keeps empty
	 * ranges only within BLOCK_SIZE rows after such a start.
	 */
	private Set<Integer> rowsWithCells;
	
	private static String TAG = DelayedStylesResolver.class.getSimpleName();
	private static boolean DEBUG = false;
	private int rowCount;
	private int cellCount;
	
	/**
	 * Rows from rowStart up to but not including _rowEnd share one row style (styleIndex), one
	 * default cell style (defaultStyleIndex) and one list of cell ranges, which is applied to
	 * every row of the range.
	 */
	public static class RowRange {
		int rowStart;
		int _rowEnd;
		int styleIndex;
		List<CellRange> cells;
		/**
		 * Rows cut off by splitLongRanges; they are only counted, never applied.
		 */
		int overflowRows;
		
		int defaultStyleIndex = -1;
		
		void addCell(CellRange cell) {
			if (cells == null) {
				cells = new ArrayList<CellRange>();
			}
			
			cells.add(cell);
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("(" + rowStart + ", " + _rowEnd + " :" + styleIndex + ") ");
			if (cells != null) {
				for (CellRange cell : cells) {
					builder.append(cell + ", ");
				}
			}
			
			return builder.toString();
		}
	}
	
	/**
	 * Covers columns from firstColumn up to but not including lastColumn. addCell makes one-column
	 * ranges that hold their cell in cellFormat, while the other add methods leave cellFormat
	 * null, so those cells are created from the row when styles are applied.
	 */
	public static class CellRange {
		int firstColumn;
		int lastColumn;
		int styleIndex;
		/**
		 * Set only for column ranges given a column style, then copied into columnStyleIndexes for
		 * each covered column.
		 */
		int columnStyleIndex = -1;
		j cellFormat;
		
		@Override
		public String toString() {
			return "[" + firstColumn + ", " + lastColumn + " :" + styleIndex + "]";
		}
	}

	public DelayedStylesResolver(ShapeAnchor styleApplier, am sheet, StyleStack styleStack) {
		this._sheet = sheet;
		this.styleApplier = styleApplier;
		this.styleStack = styleStack;
		
		rowsByIndex = new SparseArray<ai>();
		
		unusedColumnIndexes = new int[256];
		Arrays.fill(unusedColumnIndexes, -1);
		
		columnStyleIndexes = new int[256];
		Arrays.fill(columnStyleIndexes, -1);
		
		rowsWithCells = new HashSet<Integer>();
	}
	
	/**
	 * Returns the index of the first style registered under the same name, so a later style with a
	 * repeated name is not stored. For example, registering A, B, A returns 0, 1, 0. A null style
	 * returns -1 without creating the lists.
	 */
	public int registerStyle(Style style) {
		int styleIndex = -1;
		if (style == null) {
			return styleIndex;
		}
		if (styleIndexes == null) {
			styleIndexes = new HashMap<String, Integer>();
			styles = new ArrayList<Style>();
		}
		
		String styleKey = style.getName();
		if (!styleIndexes.containsKey(styleKey)) {
			styles.add(style);
			styleIndex = styles.size() - 1;
			styleIndexes.put(styleKey, styleIndex);
		}
		else {
			styleIndex = styleIndexes.get(styleKey);
		}
		
		return styleIndex;
	}
	
	public void addRowRange(ai row, int firstRow, int lastRow, Style style, Style cellStyle) {
		if (rowRanges == null) {
			rowRanges = new ArrayList<RowRange>();
		}
		
		RowRange range = new RowRange();
		range.rowStart = firstRow;
		range._rowEnd = lastRow;
		if (row != null) {
			// Only the range's first row is cached here; the other rows are fetched from the sheet
			// when applied.
			rowsByIndex.put(range.rowStart, row);
		}
		range.styleIndex = registerStyle(style);
		range.defaultStyleIndex = registerStyle(cellStyle);
		rowRanges.add(range);
	}
	
	public void addCell(j cell, int column, Style style) {
		CellRange cellRange = new CellRange();
		cellRange.firstColumn = column;
		cellRange.lastColumn = column + 1;
		cellRange.cellFormat = cell;
		cellRange.styleIndex = registerStyle(style);
		
		// Needs an earlier addRowRange: the cell always joins the most recent row range, and that
		// range's start row is marked as having cells.
		RowRange range = rowRanges.get(rowRanges.size() - 1);
		range.addCell(cellRange);
		
		rowsWithCells.add(range.rowStart);
	}

	private CellRange createCellRange(int firstColumn, int lastColumn, Style style, Style columnStyle) {
		CellRange range = new CellRange();
		range.firstColumn = firstColumn;
		range.lastColumn = lastColumn;
		range.styleIndex = registerStyle(style);
		if (columnStyle != null) {
			range.columnStyleIndex = registerStyle(columnStyle);
		}
		return range;
	}
	
	/**
	 * Unlike addCell, this stores no cell and does not mark rowsWithCells, so splitLongRanges
	 * treats the range as empty.
	 */
	public void addCellToLastRow(int firstColumn, int lastColumn, Style style) {
		CellRange range = createCellRange(firstColumn, lastColumn, style, null);
		
		RowRange rowRange = rowRanges.get(rowRanges.size() - 1);
		rowRange.addCell(range);
	}
	
	public void addColumnRange(int colIndex, int lastColumn, Style style, Style columnStyle) {
		if (columnRanges == null) {
			columnRanges = new ArrayList<CellRange>();
		}
		
		CellRange range = createCellRange(colIndex, lastColumn, style, columnStyle);
		columnRanges.add(range);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		if (columnRanges != null) {
			builder.append("column styles:\n");
			for (CellRange range : columnRanges) {
				builder.append(range + ", ");
			}
			builder.append("\n");
		}
		
		if (rowRanges != null) {
			builder.append("table:\n");
			for (RowRange row : rowRanges) {
				builder.append(row.toString() + "\n");
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Pushes the row style, then defaultStyleIndex, and lets the applier style the row with its
	 * cell list. It then pops each pushed style so the stack is back to its earlier depth for the
	 * next row.
	 */
	private void applyRowStyle(int rowNumber, RowRange row, int defaultStyleIndex) {
		
		if (row.styleIndex != -1) {
			styleStack.push(styles.get(row.styleIndex));
		}
		
		if (defaultStyleIndex != -1) {
			styleStack.push(styles.get(defaultStyleIndex));
		}
		
		ai r = rowsByIndex.get(rowNumber);
		if (r == null) {
			r = _sheet.Lo(rowNumber);
			++rowCount;
			rowsByIndex.put(rowNumber, r);
		}
		styleApplier.applyRowStyle(r, row.cells);
		
		if (row.styleIndex != -1) {
			styleStack.pop();
		}
		
		if (defaultStyleIndex != -1) {
			styleStack.pop();
		}
	}
	
	private void applyRowHeight(int rowNumber, RowRange row) {
		
		if (row.styleIndex != -1) {
			styleStack.push(styles.get(row.styleIndex));
		}
		
		ai r = rowsByIndex.get(rowNumber);
		if (r == null) {
			r = _sheet.Lo(rowNumber);
			++rowCount;
			rowsByIndex.put(rowNumber, r);
		}
		// The height is set only when the stack yields a value; otherwise the row keeps its
		// current height.
		String rowHeightStr = styleStack.getPropertyValue(StyleProperty.ROW_HEIGHT);
		if (rowHeightStr != null) {
			float rowHeight = UnitConverter.parseLength(rowHeightStr);
			r.bl(rowHeight);
		}
		
		if (row.styleIndex != -1) {
			styleStack.pop();
		}
	}
	
	private void applyColumnStyle(CellRange col) {
		
		if (col.styleIndex != -1) {
			styleStack.push(styles.get(col.styleIndex));
		}
		
		String colWidthStr = styleStack.getProperty(StyleProperty.COLUMN_WIDTH);
		int colWidth = -1;
		if (colWidthStr != null) {
			float widthInInch = UnitConverter.parseLength(colWidthStr);
			// The parsed length is divided by 6.1023, multiplied by 256 and truncated. A parsed
			// value of 6.1023 gives 256, and 1.0 gives 41.
			colWidth = (int)(widthInInch / 6.1023f * 256f);
		}
		
		if (colWidth != -1) {
			for (int index = col.firstColumn; index < col.lastColumn; ++index) {
				_sheet.u(index, colWidth, false);
			}
		}
		
		if (col.styleIndex != -1) {
			styleStack.pop();
		}
	}
	
	/**
	 * Callers pass the range's own style as defaultStyleIndex and the fallback as
	 * columnStyleIndex. Only one of them is pushed, with the range style winning, and the pop
	 * happens only if something was pushed.
	 */
	private void applyCellStyle(int index, j cell, int defaultStyleIndex, int columnStyleIndex) {
		
		boolean rowExists = true;
		if (defaultStyleIndex != -1) {
			styleStack.push(styles.get(defaultStyleIndex));
		}
		else if (columnStyleIndex != -1) {
			styleStack.push(styles.get(columnStyleIndex));
		}
		else {
			rowExists = false;
		}
		
		styleApplier.applyCellStyle(cell);
		
		if (rowExists) {
			styleStack.pop();
		}
	}
	
	private void applyCellRangeStyle(int rowNumber, CellRange currentRange, int defaultStyleIndex) {
		
		// A one-column range recorded by addCell styles its stored cell. Any other range gets each
		// of its cells from the row, creating the row first if it is not cached. For the fallback,
		// the row's default cell style wins over the column style.
		if (currentRange.cellFormat != null && currentRange.firstColumn + 1 == currentRange.lastColumn) {
			int colStyleIndex = defaultStyleIndex != -1 ? defaultStyleIndex : getColumnStyleIndex(currentRange.firstColumn);
			applyCellStyle(currentRange.firstColumn, currentRange.cellFormat, currentRange.styleIndex, colStyleIndex);
		}
		else {
			ai r = rowsByIndex.get(rowNumber);
			if (r == null) {
				++rowCount;
				r = _sheet.Lo(rowNumber);
				rowsByIndex.put(rowNumber, r);
			}
			for(int index = currentRange.firstColumn; index < currentRange.lastColumn; ++index) {
				++cellCount;
				j cell = r.Lk(index);
				int colStyleIndex = defaultStyleIndex != -1 ? defaultStyleIndex : getColumnStyleIndex(index);
				applyCellStyle(index, cell, currentRange.styleIndex, colStyleIndex);
			}
		}
	}

	private int getColumnStyleIndex(int column) {
		return column >= 0 && column < columnStyleIndexes.length ? columnStyleIndexes[column] : -1;
	}

	private void applySmallRange() {
		if (columnRanges != null) {
			for (CellRange range : columnRanges) {
				applyColumnStyle(range);
				// Clamped to 0 to 255 so column ranges beyond that do not index past
				// columnStyleIndexes.
				int lastIndex = Math.min(range.lastColumn, columnStyleIndexes.length);
				for (int columnIndex = Math.max(range.firstColumn, 0); columnIndex < lastIndex; ++columnIndex) {
					columnStyleIndexes[columnIndex] = range.columnStyleIndex;
				}
			}
		}
		
		// Expects addRowRange to have run at least once.
		for (int rangeIndex = 0; rangeIndex < rowRanges.size(); ++rangeIndex) {
			RowRange rowRange = rowRanges.get(rangeIndex);
			// Row styles go first with no default cell style pushed, then every cell range is
			// applied to every row of the range.
			for (int rowIndex = rowRange.rowStart; rowIndex < rowRange._rowEnd; ++rowIndex) {
				applyRowStyle(rowIndex, rowRange, -1);
			}
			
			if (rowRange.cells != null) {
				for(int rowIndex = rowRange.rowStart; rowIndex < rowRange._rowEnd; ++rowIndex) {
					for (int cellIndex = 0; cellIndex < rowRange.cells.size(); ++cellIndex) {
						CellRange currentRange = rowRange.cells.get(cellIndex);
						applyCellRangeStyle(rowIndex, currentRange, rowRange.defaultStyleIndex);
					}
				}
			}
		}
		
		if (DEBUG) logCounts();
		
	}
	
	private void logCounts() {
		Log.e(TAG, "ROWS=" + rowCount + " CELLS=" + cellCount);
		
	}

	/**
	 * Longest run of rows kept per range, and also how far past the last row with cells an empty
	 * range may start and still be kept.
	 */
	private static final int BLOCK_SIZE = 500;
	/**
	 * Adds 255 for each dropped row, counting both the rows of dropped ranges and their trimmed
	 * overflow rows.
	 */
	private int overflowCount;
	
	/**
	 * Cuts each range to BLOCK_SIZE rows and records the rest in overflowRows; for example, rows
	 * 100 to 1300 become 100 to 600 with 700 overflow rows. Ranges whose start row had cells are
	 * always kept. Others are kept only if they start at most 500 rows after the latest earlier
	 * start with cells, and since lastRowWithCells begins at 0, empty ranges starting at row 500
	 * or earlier stay.
	 */
	public void splitLongRanges() {
		List<RowRange> newRowRanges = new ArrayList<RowRange>();
		for (RowRange rr: rowRanges) {
			if (rr._rowEnd - rr.rowStart > BLOCK_SIZE) {
				rr.overflowRows = (rr._rowEnd - rr.rowStart) - BLOCK_SIZE;
				rr._rowEnd = rr.rowStart + BLOCK_SIZE;
			}
		}
		
		int lastRowWithCells = 0;
		for (RowRange rr: rowRanges) {
			if (rowsWithCells.contains(rr.rowStart)) {
				lastRowWithCells = rr.rowStart;
				newRowRanges.add(rr);
			}
			else {
				if (rr.rowStart <= lastRowWithCells + BLOCK_SIZE) {
					newRowRanges.add(rr);
				}
				else {
					overflowCount += (rr._rowEnd - rr.rowStart) * 255;
					overflowCount += rr.overflowRows * 255;
				}
			}
		}
		
		rowRanges = newRowRanges;
	}
	
	private void applyCellFormats() {
		// This local array shadows the styles field. It caches one style per column from
		// _sheet.Lt, so columns 0 to 255 are fetched once and other columns are fetched on every
		// use.
		k styles[] = new k[256];
		for (int rangeIndex = 0; rangeIndex < rowRanges.size(); ++rangeIndex) {
			RowRange rowRange = rowRanges.get(rangeIndex);
			if (rowRange.cells == null) {
				continue;
			}
			
			for (int rangeIndex2 = 0; rangeIndex2 < rowRange.cells.size(); ++rangeIndex2) {
				CellRange cellRange = rowRange.cells.get(rangeIndex2);
				if (cellRange.cellFormat != null) {
					int column = cellRange.firstColumn;
					boolean cached = column >= 0 && column < styles.length;
					k style = cached ? styles[column] : null;
					if (style == null) {
						style = _sheet.Lt(column);
						if (cached) {
							styles[column] = style;
						}
					}
					cellRange.cellFormat.f(style);
				}
			}
		}
		
	}

	private void applyBigRange() {
		
		if (columnRanges != null) {
			// Pushes the range style, then its column style, records the column style index for
			// columns 0 to 255, and lets the applier handle the whole column range before popping
			// what was pushed.
			for (CellRange col : columnRanges) {
				if (col.styleIndex != -1) {
					styleStack.push(styles.get(col.styleIndex));
				}
				if (col.columnStyleIndex != -1) {
					styleStack.push(styles.get(col.columnStyleIndex));
				}
				
				int lastIndex = Math.min(col.lastColumn, columnStyleIndexes.length);
				for (int index = Math.max(col.firstColumn, 0); index < lastIndex; ++index) {
					columnStyleIndexes[index] = col.columnStyleIndex;
				}
				styleApplier.applyColumnStyle(_sheet, col.firstColumn, col.lastColumn);
				
				if (col.styleIndex != -1) {
					styleStack.pop();
				}
				if (col.columnStyleIndex != -1) {
					styleStack.pop();
				}
				
			}
		}
		
		// Runs after the column loop and before the row loop, so each cell from addCell is passed
		// its column's style object before the per-row styling below.
		applyCellFormats();
		
		if (rowRanges != null) {
			for (int rangeIndex = 0; rangeIndex < rowRanges.size(); ++rangeIndex) {
				RowRange rowRange = rowRanges.get(rangeIndex);
				if (rowRange.cells == null) {
					continue;
				}
				
				// Sums the covered column count per style index, with missing keys reading as 0,
				// and also the total width of all the ranges.
				SparseIntArray uniqueStyleIndices = new SparseIntArray();
				int cellRangesSize = 0;
				for (int rangeIndex2 = 0; rangeIndex2 < rowRange.cells.size(); ++rangeIndex2) {
					CellRange cellRange = rowRange.cells.get(rangeIndex2);
					int cnt = uniqueStyleIndices.get(cellRange.styleIndex);
					cnt += (cellRange.lastColumn - cellRange.firstColumn);
					uniqueStyleIndices.put(cellRange.styleIndex, cnt);
					cellRangesSize += cellRange.lastColumn - cellRange.firstColumn;
				}
				
				// Rows whose ranges cover exactly 255 columns get one row-level style. For
				// example, 200 columns of style 3 and 55 of style 5 choose 3, so only the 55
				// style-5 cells are styled one by one. Keys are scanned in ascending order with a
				// strict comparison, so a tie goes to the lower index.
				if (cellRangesSize == 255) {
					// looking for style which is used with most cells
					int rowStyleIndex = -1;
					int maxCount = -1;
					for(int ssi = 0; ssi < uniqueStyleIndices.size(); ++ssi) {
						int uc = uniqueStyleIndices.valueAt(ssi);
						if (uc > maxCount) {
							maxCount = uc;
							rowStyleIndex = uniqueStyleIndices.keyAt(ssi);
						}
					}
					
					// Stays -1 when unstyled cells cover the most columns; the else branch then
					// applies only row heights and styled ranges.
					if (rowStyleIndex != -1) {
						// now we know which style to apply
						for (int rowIndex = rowRange.rowStart; rowIndex < rowRange._rowEnd; ++rowIndex) {
							// The most-used style is pushed as the row's default, and ranges with
							// that style are skipped because it was already passed along with the
							// row.
							applyRowStyle(rowIndex, rowRange, rowStyleIndex);
							for (CellRange cellRange : rowRange.cells) {
								if (cellRange.styleIndex != rowStyleIndex) {
									applyCellRangeStyle(rowIndex, cellRange, rowRange.defaultStyleIndex);
								}
							}
						}
					}
					else {
						// apply row style if we have row height attribute
						for (int rowIndex = rowRange.rowStart; rowIndex < rowRange._rowEnd; ++rowIndex) {
							applyRowHeight(rowIndex, rowRange);
							for (CellRange cellRange : rowRange.cells) {
								if (cellRange.styleIndex != -1) {
									applyCellRangeStyle(rowIndex, cellRange, -1);
								}
							}
						}
						
					}
				}
				else {
					// each row with different cells mixed
					for (int rowIndex = rowRange.rowStart; rowIndex < rowRange._rowEnd; ++rowIndex) {
						// In mixed rows, unstyled ranges are skipped and no row style or height is
						// applied.
						for (CellRange cellRange : rowRange.cells) {
							if (cellRange.styleIndex != -1) {
								applyCellRangeStyle(rowIndex, cellRange, -1);
							}
						}
					}
				}
			}
			
			if (DEBUG) logCounts();
		}
	}

	public void resolveRows(int rows) {
		// The rows argument only selects the path; the ranges applied always come from the
		// recorded lists.
		if (rows < 150) {
			if (DEBUG) Log.e(TAG, "SMALL RANGE rows = " + rows);
			applySmallRange();
		}
		else {
			if (DEBUG) Log.e(TAG, "BIG RANGE rows = " + rows);
			applyBigRange();
		}
	}

}
