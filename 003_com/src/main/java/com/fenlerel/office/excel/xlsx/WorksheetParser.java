/*
 * Reads one worksheet or chartsheet part of an XLSX package as SAX events and fills the given
 * sheet object with rows, cells, column settings, views, frozen panes, merged ranges and
 * auto-filter criteria. checkStartTag and validateEndTag route each element by parseState, and the
 * start and end handlers move that state up and down the element nesting, so an element is only
 * acted on under its expected parent. A cell value is built across several events: startCell
 * resets the per-cell fields, readCell and readFormula fill them, and endCellValue hands the
 * gathered text to setCellValue when the c element closes. Shared formulas, the current filter
 * column and drawing relationship ids are kept in fields between elements; shared formulas last
 * for the whole sheet, so an anchor cell must come before the cells that reuse it.
 */
package com.fenlerel.office.excel.xlsx;

import android.util.SparseArray;

import java.util.ArrayList;

import org.apache.poi.hssf.record.AutoFilterRecord;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.w;
import org.xml.sax.Attributes;

/**
 * Counters such as currentRowIndex and the shared formula table are set up only in the
 * constructor, so one instance serves one sheet.
 */
public class WorksheetParser extends BaseSaxHandler {
	
	/**
	 * Anchor of a shared formula: the cell position whose f element carried a ref attribute, its
	 * si key, and its text once that f element has closed. Cells that reuse the formula take their
	 * offsets from this position.
	 */
	static class SharedFormula {
		protected int sharedIndex = -1;
		protected int _row = -1;
		protected int _col = -1;
		protected String _text = null;
		/**
		 * Gives the text only once it has been recorded and only for rows at or below the anchor;
		 * an anchor whose text is still null, or a row above it, gives null, and the cell then
		 * gets no formula.
		 */
		protected String getTextFrom(int row) {
			if ((_text != null) && (row >= _row)) 
				return _text;
			return null;
		}
		/**
		 * An anchor at row 2 and a cell at row 5 give 3.
		 */
		protected int rowOffset(int row) {
			return row - _row;
		}
		protected int colOffset(int col) {
			return col - _col;
		}
	}

	/**
	 * Holds the filter objects built for one filterColumn element; _col is the colId as read,
	 * relative to the auto-filter range, and _filters stays null until a child element adds
	 * something.
	 */
	static class FilterColumn {
		protected int _col = 0;
		protected ArrayList<w.d> _filters = null;
	}

	protected an workbook;
	protected aj sheet;
	protected af currentRow;
	/**
	 * Set by readCell and left null when readCell runs with no current row, in which case
	 * setCellValue does nothing.
	 */
	protected f currentCell;
	protected int currentCol;
	// Parse states: 0 initial, 1 cols, 2 worksheet, 3 sheetData, 4 row, 5 cell,
	// 6 inline string, 7 rich text run, 8 phonetic run, 9 chartsheet, 10 sheetViews,
	// 11 sheetView, 13 mergeCells, 14 autoFilter, 15 filterColumn, 16 customFilters, 17 filters
	protected int	parseState;
	/**
	 * Zero-based; it starts at -1 so that the first row without an r attribute lands on row 0.
	 */
	protected int currentRowIndex;
	// 0 numeric, 1 string, 4 boolean, 5 error
	protected int cellType;
	protected long lastRowNumber;
	/**
	 * True when t is "s": the value text is then an index into sharedStrings, not the value
	 * itself.
	 */
	protected boolean isSharedStringCell;
	protected boolean isChartsheet;
	protected long defaultCount;
	/**
	 * Set when a drawing element appears under worksheet or chartsheet.
	 */
	protected boolean hasDrawing = false;
	protected long markerValue;
	protected String pendingText;
	protected String sheetName;
	protected String cellText;
	/**
	 * si of a shared formula this cell reuses, or -1; any value of 0 or more sends setCellValue
	 * down the formula path even when the cell has no formula text.
	 */
	protected int sharedIndex;
	/**
	 * Anchors keyed by si, kept for the whole sheet.
	 */
	protected SparseArray<SharedFormula> sharedFormulas = new SparseArray<SharedFormula>();
	/**
	 * Anchor made by readFormula for the current cell; it goes into sharedFormulas only when
	 * applySharedFormula knows its text.
	 */
	protected SharedFormula currentSharedFormula = null;
	/**
	 * Null between filterColumn elements and when colId is missing or invalid; every filter reader
	 * then adds nothing.
	 */
	protected FilterColumn currentFilterColumn = null;
	/**
	 * True while a filters element had blank set to false and no filter child has come yet;
	 * endFilters then adds one extra criterion.
	 */
	protected boolean filtersPending = false;
	/**
	 * Once set, readColumn ignores every later col element.
	 */
	protected boolean columnLimitReached;
	protected SharedStringsHandler sharedStrings;
	protected StylesSheetHandler styles;
	protected ArrayList<String> stringList;
	/**
	 * Relationship ids of drawing elements in document order; null until the first one.
	 */
	protected ArrayList<String> drawingRelIds;

	/**
	 * The asserts only run when Java assertions are enabled.
	 */
	public WorksheetParser(an workbook, aj sheet, 
			SharedStringsHandler sharedStrings, StylesSheetHandler styles, String sheetName) {
		
		assert sheet != null;
		assert workbook != null;
		assert sharedStrings != null;
		assert styles != null;
		
		this.sharedStrings = sharedStrings;
		this.styles = styles;
		this.workbook = workbook;
		this.sheet = sheet;
		parseState = 0;
		currentRowIndex = -1;
		lastRowNumber = 0;
		isSharedStringCell = false;
		stringList = null;
		isChartsheet = false;
		defaultCount = 5;
		markerValue = -1;
		pendingText = null;
		this.sheetName = sheetName;
		cellText = null;
		sharedIndex = -1;
		columnLimitReached = false;
		this.sheet.fC(true);
		hasDrawing = false;
		drawingRelIds = null;
	}
	
	/**
	 * Both shared-formula fields are reset first, so a plain f element leaves neither an anchor
	 * nor a reference. For t="shared", an f with a ref attribute declares an anchor at the current
	 * row and column under key si, while one without ref reuses the anchor stored under that si; a
	 * missing si counts as 0.
	 */
	private void readFormula(Attributes atts) {
		currentSharedFormula = null;
		sharedIndex = -1;
		int attr = atts.getIndex("t");
		if (-1 != attr) {
			String value = atts.getValue(attr);
			if ((value != null) && (value.compareTo("shared") == 0)) {
				int si = 0;
				attr = atts.getIndex("si");
				if (-1 != attr) {
					value = atts.getValue(attr);
					if (value != null) 
						si = Integer.valueOf(value);
				}
				attr = atts.getIndex("ref");
				if (-1 != attr) {
					currentSharedFormula = new SharedFormula();
					currentSharedFormula._row = currentRowIndex;
					currentSharedFormula._col = currentCol;
					currentSharedFormula.sharedIndex = si;
				}
				else
					sharedIndex = si;
			}
		}
	}
	
	/**
	 * Parses the ref range against the workbook and stores a new auto-filter object on the sheet.
	 * The filterColumn handlers fetch the sheet's auto-filter back with sheet.Dv() and add nothing
	 * when there is none.
	 */
	private void readAutoFilter(Attributes atts) {
		int attr = atts.getIndex("ref");
		if (-1 != attr) {
			String value = atts.getValue(attr);
			if (value != null) {
				org.apache.poi.hssf.b.b addr = org.apache.poi.hssf.b.b.b(value, workbook);
				if (addr != null) {
					w autoFilter = new w();
					autoFilter.Fo(addr.aWD());
					autoFilter.Fp(addr.aWE());
					autoFilter.CE(addr.aXz());
					autoFilter.CF(addr.aXA());
					sheet.c(autoFilter);
				}
			}
		}
	}
	
	/**
	 * Handles one filter child of filters: adds a criterion carrying the val text to the last
	 * entry in _filters, which is the w.b that readFilters appended last, as long as its aUC()
	 * returns 2. Each filter value becomes its own criterion, so a list of values adds several.
	 * Any exception is swallowed and the element is skipped.
	 */
	private void readFilterVal(Attributes atts) {
		try {
			if ((currentFilterColumn != null) && (sheet != null) && (currentFilterColumn._filters != null)) {
				w autoFilter = sheet.Dv();
				if (autoFilter != null) {
					int size = currentFilterColumn._filters.size();
					if (size > 0) {
						w.d filter = 
							currentFilterColumn._filters.get(size - 1);
						if ((filter != null) && (filter.aUC() == 2)) {
							int attr = atts.getIndex("val");
							if (-1 != attr) {
								String value = atts.getValue(attr);
								if (value != null) {
									w.c crit = new w.c();
									crit.hQ(computeColumn(autoFilter));
									crit.ag(0.0);
									crit.Fv(2);
									crit.setType(6);
									crit.nb(value);
									((w.b)filter).c(crit);
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable e) {
		}
	}

	/**
	 * Called from endFilters when blank was false and no filter child followed; it adds one
	 * type-14 criterion without value text to the same last entry that readFilterVal would use.
	 */
	private void addPendingFilter() {
		try {
			if ((currentFilterColumn != null) && (sheet != null) && (currentFilterColumn._filters != null)) {
				w autoFilter = sheet.Dv();
				if (autoFilter != null) {
					int size = currentFilterColumn._filters.size();
					if (size > 0) {
						w.d filter = 
							currentFilterColumn._filters.get(size - 1);
						if ((filter != null) && (filter.aUC() == 2)) {
							w.c crit = new w.c();
							crit.hQ(computeColumn(autoFilter));
							crit.ag(0.0);
							crit.setType(14);
							crit.Fv(2);
							((w.b)filter).c(crit);
						}
					}
				}
			}
		}
		catch (Throwable e) {
		}
	}
	
	/**
	 * Adds colId to autoFilter.bkv(); with bkv() returning 2 and colId 1 the result is 3. It reads
	 * currentFilterColumn, so each caller checks that it is non-null first.
	 */
	private int computeColumn(w autoFilter) {
		return autoFilter.bkv() + currentFilterColumn._col;
	}
	
	/**
	 * Adds one criterion to the w.a that readCustomFilters appended, which must be the last entry
	 * and report aUC() of 3. The first criterion goes in through a() and a later one through b(),
	 * chosen by whether bky() is still null.
	 */
	private void readCustomFilter(Attributes atts) {
		try {
			if ((currentFilterColumn != null) && (sheet != null) && (currentFilterColumn._filters != null)) {
				int size = currentFilterColumn._filters.size();
				if (size > 0) {
					w.d filter = 
						currentFilterColumn._filters.get(size - 1);
					if ((filter != null) && (filter.aUC() == 3)) {
						int attr = atts.getIndex("operator");
						{
							// A missing operator counts as equal.
							String operator = (-1 != attr) ? atts.getValue(attr) : "equal";
							if (operator != null) {
								attr = atts.getIndex("val");
								if (-1 != attr) {
									String value = atts.getValue(attr);
									if (value != null) {
										w autoFilter = sheet.Dv();
										if (autoFilter != null) {
											w.c crit = new w.c();
											crit.hQ(computeColumn(autoFilter));
											crit.ag(0.0);
											if (operator.compareTo("equal") == 0) {
												crit.Fv(2);
											}
											else if (operator.compareTo("greaterThan") == 0) {
												crit.Fv(4);
											}
											else if (operator.compareTo("greaterThanOrEqual") == 0) {
												crit.Fv(6);
											}
											else if (operator.compareTo("lessThan") == 0) {
												crit.Fv(1);
											}
											else if (operator.compareTo("lessThanOrEqual") == 0) {
												crit.Fv(3);
											}
											else if (operator.compareTo("notEqual") == 0) {
												crit.Fv(5);
											}
											else 
												crit = null;
											// An unknown operator has set crit to null, so nothing
											// is added.
											if (crit != null) {
												// The value is tried as a number first; val="10"
												// gives 10.0 with type 4. Text that is not a number
												// reaches the catch: TRUE and FALSE become 1.0 or
												// 0.0 with type 8, and any other text is kept
												// through nb with type 6.
												try {
													crit.ag(Double.valueOf(value));
													crit.setType(4);
												}
												catch (Throwable e1) {
													crit.ag(0.0);
													if (value.compareTo("TRUE") == 0) {
														crit.ag(1.0);
														crit.setType(8);
													}
													else if (value.compareTo("FALSE") == 0) {
														crit.setType(8);
													}
													else {
														crit.setType(6);
														crit.nb(value);
													}
												}
												if (((w.a)filter).bky() == null) 
													((w.a)filter).a(crit);
												else
													((w.a)filter).b(crit);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable e) {
		}
	}
	
	/**
	 * Appends a new w.a for the customFilters element so that the customFilter children find it as
	 * the last entry; the and attribute, false when missing, is passed to hA.
	 */
	private void readCustomFilters(Attributes atts) {
		try {
			if ((currentFilterColumn != null) && (sheet != null)) {
				w autoFilter = sheet.Dv();
				if (autoFilter != null) {
					w.a filter = new w.a();
					filter.hQ(computeColumn(autoFilter));
					filter.b((AutoFilterRecord)null);
					if (currentFilterColumn._filters == null)
						currentFilterColumn._filters = new ArrayList<w.d>();
					currentFilterColumn._filters.add(filter);
					int attr = atts.getIndex("and");
					if (-1 != attr) {
						String value = atts.getValue(attr);
						if (value != null) 
							filter.hA(parseBoolean(value, false));
					}
				}
			}
		}
		catch (Throwable e) {
		}
	}

	/**
	 * Builds a w.a holding one fixed criterion and a w.b, and appends them in that order so that
	 * the w.b is last for filter children and addPendingFilter. blank="1" adds a type-12 criterion
	 * to the w.b at once, blank="0" only sets filtersPending, and with no blank attribute neither
	 * happens.
	 */
	private void readFilters(Attributes atts) {
		try {
			if ((currentFilterColumn != null) && (sheet != null)) {
				w autoFilter = sheet.Dv();
				if (autoFilter != null) {
					w.a filter = new w.a();
					filter.hQ(computeColumn(autoFilter));
					filter.b((AutoFilterRecord)null);
					w.c crit = new w.c();
					crit.hQ(computeColumn(autoFilter));
					crit.ag(5.0);
					crit.setType(0);
					crit.Fv(2);
					filter.a(crit);
					w.b filter2 = new w.b();
					filter2.hQ(computeColumn(autoFilter));
					filter2.b(null);
					filter2.setType(0);
					filter2.hB(true);
					filter2.Fu(0);
					if (currentFilterColumn._filters == null)
						currentFilterColumn._filters = new ArrayList<w.d>();
					int attr = atts.getIndex("blank");
					if (-1 != attr) {
						if (parseBoolean(atts.getValue(attr), false)) {
							w.c crit2 = new w.c();
							crit2.hQ(computeColumn(autoFilter));
							crit2.ag(0.0);
							crit2.setType(12);
							crit2.Fv(2);
							filter2.c(crit2);
						}
						else
							filtersPending = true;
					}
					// Both entries are added even when no filter child follows.
					currentFilterColumn._filters.add(filter);
					currentFilterColumn._filters.add(filter2);
				}
			}
		}
		catch (Throwable e) {
		}
	}

	/**
	 * Only aboveAverage and belowAverage are handled; any other type, or a missing one, returns
	 * without adding anything. The second criterion gets Fv(4) for above and Fv(1) for below, the
	 * same codes readCustomFilter gives greaterThan and lessThan.
	 */
	private void readDynamicFilter(Attributes atts) {
		try {
			if ((currentFilterColumn != null) && (sheet != null)) {
				w autoFilter = sheet.Dv();
				if (autoFilter != null) {
					int val = 2;
					int attr = atts.getIndex("type");
					if (-1 != attr) {
						String value = atts.getValue(attr);
						if (value != null) {
							if (value.compareTo("aboveAverage") == 0)
								val = 1;
							else if (value.compareTo("belowAverage") == 0)
								val = 2;
							else 
								return;
							w.a filter = new w.a();
							filter.hQ(computeColumn(autoFilter));
							filter.b((AutoFilterRecord)null);
							w.c crit = new w.c();
							crit.hQ(computeColumn(autoFilter));
							crit.ag(5.0);
							crit.setType(0);
							crit.Fv(2);
							filter.a(crit);
							w.b filter2 = new w.b();
							filter2.hQ(computeColumn(autoFilter));
							filter2.b(null);
							filter2.setType(0);
							filter2.hB(true);
							filter2.Fu(val);
							w.c crit2 = new w.c();
							crit2.hQ(computeColumn(autoFilter));
							crit2.ag(0.0);
							crit2.setType(4);
							if (val == 1) {
								crit2.Fv(4);
							}
							else {
								crit2.Fv(1);
							}
							filter2.c(crit2);
							// The pair is kept only when filter2.bku() is positive after the
							// criterion was added.
							if (filter2.bku() > 0) {
								if (currentFilterColumn._filters == null)
									currentFilterColumn._filters = new ArrayList<w.d>();
								currentFilterColumn._filters.add(filter);
								currentFilterColumn._filters.add(filter2);
							}
						}
					}
				}
			}
		}
		catch (Throwable e) {
		}
	}

	/**
	 * Needs a numeric val; text that does not parse returns without adding. percent defaults to
	 * false and top to true, and val is truncated to an int, so 10.7 becomes 10.
	 */
	private void readTop10(Attributes atts) {
		try {
			if ((currentFilterColumn != null) && (sheet != null)) {
				w autoFilter = sheet.Dv();
				if (autoFilter != null) {
					int attr = atts.getIndex("val");
					if (-1 != attr) {
						String value = atts.getValue(attr);
						if (value != null) {
							double dval = 0.0;
							try {
								dval = Double.valueOf(value);
							}
							catch (Throwable e) {
								return;
							}
							boolean percent = false;
							attr = atts.getIndex("percent");
							if (-1 != attr) {
								percent = parseBoolean(atts.getValue(attr), false);
							}
							boolean top = true;
							attr = atts.getIndex("top");
							if (-1 != attr) {
								top = parseBoolean(atts.getValue(attr), true);
							}
							attr = atts.getIndex("filterVal");
							if (-1 != attr) {
								value = atts.getValue(attr);
								if (value != null) {
								}
							}
							w.e filter = new w.e();
							filter.hQ(computeColumn(autoFilter));
							filter.hD(top);
							filter.Fw((int)dval);
							filter.hC(percent);
							if (currentFilterColumn._filters == null)
								currentFilterColumn._filters = new ArrayList<w.d>();
							currentFilterColumn._filters.add(filter);
						}
					}
				}
			}
		}
		catch (Throwable e) {
		}
	}

	/**
	 * Clears the previous column first; a missing, non-numeric or negative colId leaves it null,
	 * so every child of that filterColumn is ignored.
	 */
	private void readFilterColumn(Attributes atts) {
		currentFilterColumn = null;
		int attr = atts.getIndex("colId");
		if (-1 != attr) {
			String value = atts.getValue(attr);
			if (value != null) {
				int col = -1;
				try {
					col = Integer.valueOf(value);
				}
				catch (Throwable e) {
				}
				if (col >= 0) {
					currentFilterColumn = new FilterColumn();
					currentFilterColumn._col = col;
				}
			}
		}
	}

	/**
	 * Acts only inside a row. The column comes from the r reference, or is one past the previous
	 * cell when r is missing; readRow resets currentCol to -1, so the first such cell of a row
	 * lands in column 0.
	 */
	protected void readCell(Attributes atts) {
		if (currentRow != null) {
			String type = null;
			String style = null;
			String ref = null;
			currentCell = null;
			int attrIndex = atts.getIndex("r");
			if (-1 != attrIndex) 
				ref = atts.getValue(attrIndex);
			attrIndex = atts.getIndex("t");
			if (-1 != attrIndex) 
				type = atts.getValue(attrIndex);
			attrIndex = atts.getIndex("s");
			if (-1 != attrIndex) 
				style = atts.getValue(attrIndex);
			// For r="C7" columnIndexOf gives 2.
			int col = (ref != null) ? columnIndexOf(ref) : currentCol + 1;
			isSharedStringCell = false;
			// An unknown t leaves cellType at 3, as startCell set it, and setCellValue then stores
			// the text as a string.
			if (null != type) {
				if (0 == type.compareTo("s")) {
					isSharedStringCell = true;
					cellType = 1; 
				}
				else if (0 == type.compareTo("b")) 
					cellType = 4; 
				else if (0 == type.compareTo("e")) 
					cellType = 5; 
				else if (0 == type.compareTo("inlineStr"))
					cellType = 1; 
				else if (0 == type.compareTo("str"))
					cellType = 1; 
				else if (0 == type.compareTo("n"))
					cellType = 0;
			}
			else
				cellType = 0; 
			currentCell = currentRow.FC(col);
			currentCol = col;
			// A missing s uses style index 0, and a style is applied only when styles returns one.
			int styleIndex = 0; 
			if (style != null)
				styleIndex = Integer.valueOf(style);
			if (styleIndex >= 0) {
				g extStyle = styles.getCellStyle(styleIndex);
				if (extStyle != null)
					currentCell.e(extStyle);
			}
		}
	}
	
	/**
	 * A ref that does not parse gives a null range and the element is skipped.
	 */
	protected void readMergeCell(Attributes atts) {
		if (sheet != null) {
			int attrIndex = atts.getIndex("ref");
			if (-1 != attrIndex) {
				String value = atts.getValue(attrIndex);
				org.apache.poi.hssf.b.b range = org.apache.poi.hssf.b.b.b(value, workbook);
				if (range != null) 
					sheet.p(range);
			}
		}
	}

	/**
	 * min and max are one-based in the file and turned into zero-based indexes; a col without
	 * either is ignored. The width is multiplied by 256 and truncated, so 8.43 becomes 2158, and a
	 * missing style leaves -1 so no style is looked up.
	 */
	protected void readColumn(Attributes atts) {
		if ((sheet != null) && (!columnLimitReached)) {
			int	min = -1;
			int max = -1;
			int width = -1;
			String style;
			int columnStyle = -1;
			boolean hidden = false;
			int attrIndex = atts.getIndex("min");
			if (-1 != attrIndex) 
				min = Integer.valueOf(atts.getValue(attrIndex)) - 1;
			else
				return;
			attrIndex = atts.getIndex("max");
			if (-1 != attrIndex) 
				max = Integer.valueOf(atts.getValue(attrIndex)) - 1;
			else
				return;
			attrIndex = atts.getIndex("width");
			if (-1 != attrIndex) 
				width = (int)(Double.valueOf(atts.getValue(attrIndex)) * 256);
			attrIndex = atts.getIndex("style");
			if (-1 != attrIndex) {
				style = atts.getValue(attrIndex);
				columnStyle = Integer.valueOf(style);
			}
			g extStyle = null;
			if (columnStyle >= 0) 
				extStyle = styles.getCellStyle(columnStyle);
			attrIndex = atts.getIndex("hidden");
			if (-1 != attrIndex) 
				hidden = parseBoolean(atts.getValue(attrIndex), false);
			sheet.a(min, max, extStyle, width, hidden);
			// The col element that trips the limit is still applied: min="102" gives 101, which is
			// past 100.
			if (min > 100)
				columnLimitReached = true;
		}
	}

	/**
	 * The width is rounded to the nearest whole number, so 8.43 becomes 8; nothing is set when the
	 * attribute is missing.
	 */
	protected void readSheetFormat(Attributes atts) {
		if (sheet != null) {
			// the width of the columns that no col element sets, in characters
			int attrIndex = atts.getIndex("defaultColWidth");
			if (-1 != attrIndex) 
				sheet.setDefaultColumnWidth((int) Math.round(Double.valueOf(atts.getValue(attrIndex))));
		}
	}

	/**
	 * fz gets showGridLines, or true when it is absent. topLeftCell is split into a zero-based row
	 * and column, so B3 gives row 2 and column 1; a malformed reference is skipped by the catch.
	 */
	protected void readSheetView(Attributes atts) {
		if (sheet != null) {
			int attr = atts.getIndex("showGridLines");
			if (-1 != attr) {
				boolean showGrid = parseBoolean(atts.getValue(attr), true);
				sheet.fz(showGrid);
			}
			else
				sheet.fz(true);
			attr = atts.getIndex("topLeftCell");
			if (attr != -1) {
				try {
					short row, col;
					String ref = atts.getValue(attr);
					row = (short)rowIndexOf(ref);
					col = (short)columnIndexOf(ref);
					sheet.c(row, col);
				}
				catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Only frozen and frozenSplit panes are applied, and split and topLeftCell values default to
	 * 0. xSplit and ySplit are parsed as floats and truncated, so 2.0 gives 2.
	 */
	protected void readPane(Attributes atts) {
		if (sheet != null) {
			boolean frozen = false;
			int attr = atts.getIndex("state");
			if (-1 != attr) {
				String value = atts.getValue(attr);
				if (value.compareTo("frozenSplit") == 0)
					frozen = true;
				else if (value.compareTo("frozen") == 0)
					frozen = true;
			}
			if (frozen) {
				int xsplit = 0;
				attr = atts.getIndex("xSplit");
				if (-1 != attr) {
					xsplit = (int)Float.parseFloat(atts.getValue(attr));
				}
				int ysplit = 0;
				attr = atts.getIndex("ySplit");
				if (-1 != attr) {
					ysplit = (int)Float.parseFloat(atts.getValue(attr));
				}
				int x = 0;
				int y = 0;
				attr = atts.getIndex("topLeftCell");
				if (-1 != attr) {
					String value = atts.getValue(attr);
					x = columnIndexOf(value);
					y = rowIndexOf(value);
				}
				sheet.B(xsplit, ysplit, x, y);
			}
		}
	}

	public boolean hasDrawing() {
		return hasDrawing;
	}
	
	/**
	 * 0 when no drawing id was collected.
	 */
	public int getDrawingRelCount() {
		return (drawingRelIds == null ? 0 : drawingRelIds.size());
	}

	/**
	 * With no formula text but a shared reference, the text comes from the anchor with that si and
	 * goes to j with the row and column offsets; an anchor at row 2 column 1 and a cell at row 5
	 * column 1 give offsets 3 and 0, and at the anchor's own position no call is made. With
	 * formula text, a pending anchor is first stored under its si so later cells can reuse it, and
	 * the text is set with mQ. A failure in either call ends in Eu(2).
	 */
	protected void applySharedFormula() {
		if (cellText == null) {
			if (sharedIndex >= 0) {
				SharedFormula sharedFormula = sharedFormulas.get(sharedIndex);
				if (sharedFormula != null) {
					cellText = sharedFormula.getTextFrom(currentRowIndex);
					if (cellText != null) {
						try {
							int rowOffset = sharedFormula.rowOffset(currentRowIndex);
							int colOffset = sharedFormula.colOffset(currentCol);
							if ((rowOffset != 0) || (colOffset != 0)) 
								currentCell.j(cellText, rowOffset, colOffset);
						}
						catch (Exception e) {
							currentCell.Eu(2);
						}
					}
				}
			}
		}
		else {
			if (currentSharedFormula != null) {
				currentSharedFormula._text = cellText;
				sharedFormulas.put(currentSharedFormula.sharedIndex, currentSharedFormula);
				currentSharedFormula = null;
			}
			try {
				currentCell.mQ(cellText);
			}
			catch (Exception e) {
				currentCell.Eu(2);
			}
		}
	}

	/**
	 * The sheet name is used as the entry to open; without a stream or a name, or when the open
	 * fails, the result is false.
	 */
	@Override
	protected boolean canParse() {
		return (stream != null) && (sheetName != null) && 
				stream.openEntry(sheetName);
	}

	/**
	 * Handlers change the state only when the closing name matches, so nested elements they do not
	 * track pass through. State 0 has no branch and keeps result true.
	 */
	@Override
	protected boolean validateEndTag(String namespaceURI, String localName) {
		boolean result = true;
		if (5 == parseState) 
			result = endCellValue(namespaceURI, localName);
		else if (8 == parseState) 
			result = endPhonetic(namespaceURI, localName);
		else if (7 == parseState) 
			result = endRunElement(namespaceURI, localName);
		else if (6 == parseState) 
			result = endInlineString(namespaceURI, localName);
		else if (4 == parseState) 
			result = endRow(namespaceURI, localName);
		else if (3 == parseState) 
			result = endSheetData(namespaceURI, localName);
		else if (13 == parseState) 
			result = endMergeCellsSection(namespaceURI, localName);
		else if (2 == parseState) 
			result = endWorksheet(namespaceURI, localName);
		else if (9 == parseState) 
			result = endChartsheet(namespaceURI, localName);
		else if (1 == parseState) 
			result = endCols(namespaceURI, localName);
		else if (11 == parseState) 
			result = endSheetView(namespaceURI, localName);
		else if (10 == parseState) 
			result = endSheetViews(namespaceURI, localName);
		else if (14 == parseState) 
			result = endAutoFilter(namespaceURI, localName);
		else if (15 == parseState) 
			result = endFilterColumn(namespaceURI, localName);
		else if (16 == parseState) 
			result = endCustomFilters(namespaceURI, localName);
		else if (17 == parseState) 
			result = endFilters(namespaceURI, localName);
		return result;
	}

	/**
	 * Inside a rich text run only the text of t is collected.
	 */
	protected boolean startRun(String namespaceURI, String localName, Attributes atts) {
		if (localName.compareTo("t") == 0) 
			readingText = true;
		return true;
	}

	/**
	 * In state 0 only a worksheet or chartsheet element changes the state; any other element
	 * leaves it at 0.
	 */
	@Override
	protected boolean checkStartTag(String namespaceURI, String localName, Attributes attributes) {
		boolean result = true;
		if (5 == parseState) 
			result = startCellValue(namespaceURI, localName, attributes);
		else if (8 == parseState) 
			result = startIgnored(namespaceURI, localName, attributes);
		else if (7 == parseState) 
			result = startRun(namespaceURI, localName, attributes);
		else if (6 == parseState) 
			result = startInlineString(namespaceURI, localName, attributes);
		else if (4 == parseState) 
			result = startCell(namespaceURI, localName, attributes);
		else if (13 == parseState) 
			result = startMergeCell(namespaceURI, localName, attributes);
		else if (3 == parseState) 
			result = startRow(namespaceURI, localName, attributes);
		else if (2 == parseState) 
			result = startWorksheetChild(namespaceURI, localName, attributes);
		else if (9 == parseState) 
			result = startChartDrawing(namespaceURI, localName, attributes);
		else if (1 == parseState) 
			result = startCol(namespaceURI, localName, attributes);
		else if (11 == parseState) 
			result = startPane(namespaceURI, localName, attributes);
		else if (10 == parseState) 
			result = startSheetView(namespaceURI, localName, attributes);
		else if (14 == parseState) 
			result = startFilterColumn(namespaceURI, localName, attributes);
		else if (15 == parseState) 
			result = startFilterElement(namespaceURI, localName, attributes);
		else if (16 == parseState) 
			result = startCustomFilter(namespaceURI, localName, attributes);
		else if (17 == parseState) 
			result = startFilter(namespaceURI, localName, attributes);
		else {
			if (localName.compareTo("worksheet") == 0) 
				parseState = 2;
			else if (localName.compareTo("chartsheet") == 0) {
				parseState = 9;
				isChartsheet = true;
				if (sheet != null) 
					sheet.fA(true);
			}
		}
		return result;
	}

	/**
	 * Closing r goes back to the inline string state so that more runs or an rPh can follow.
	 */
	protected boolean endRunElement(String namespaceURI,
			String localName) {
		if (localName.compareTo("t") == 0) {
			readingText = false;
		}
		else if (localName.compareTo("r") == 0) {
			parseState = 6;
		}
		return true;
	}

	protected boolean endMergeCellsSection(String namespaceURI, String localName) {
		if (localName.compareTo("mergeCells") == 0) 
			parseState = 2;
		return true;
	}
	
	protected boolean endAutoFilter(String namespaceURI, String localName) {
		if (localName.compareTo("autoFilter") == 0) 
			parseState = 2;
		return true;
	}
	
	protected boolean endCustomFilters(String namespaceURI, String localName) {
		if (localName.compareTo("customFilters") == 0) 
			parseState = 15;
		return true;
	}

	protected boolean startMergeCell(String namespaceURI, String localName,
			Attributes atts) {
		if (localName.compareTo("mergeCell") == 0) 
			readMergeCell(atts);
		return true;
	}

	/**
	 * The state moves to 15 even when readFilterColumn rejected the colId, so the matching end tag
	 * still returns to state 14.
	 */
	protected boolean startFilterColumn(String namespaceURI, String localName, Attributes atts) {
		if (localName.compareTo("filterColumn") == 0) {
			readFilterColumn(atts);
			parseState = 15;
		}
		return true;
	}

	protected boolean startCustomFilter(String namespaceURI, String localName, Attributes atts) {
		if (localName.compareTo("customFilter") == 0) 
			readCustomFilter(atts);
		return true;
	}

	/**
	 * Any filter child cancels the pending blank criterion before its value is added.
	 */
	protected boolean startFilter(String namespaceURI, String localName, Attributes atts) {
		if (localName.compareTo("filter") == 0) {
			filtersPending = false;
			readFilterVal(atts);
		}
		return true;
	}

	/**
	 * customFilters and filters get their own states for their children, while dynamicFilter and
	 * top10 are read from their attributes alone. filtersPending is cleared before readFilters so
	 * a value left from an earlier filters element does not carry over.
	 */
	protected boolean startFilterElement(String namespaceURI, String localName, Attributes atts) {
		if (localName.compareTo("customFilters") == 0) {
			readCustomFilters(atts);
			parseState = 16;
		}
		else if (localName.compareTo("dynamicFilter") == 0) 
			readDynamicFilter(atts);
		else if (localName.compareTo("filters") == 0) {
			filtersPending = false;
			readFilters(atts);
			parseState = 17;
		}
		else if (localName.compareTo("top10") == 0) 
			readTop10(atts);
		return true;
	}

	protected boolean startPane(String namespaceURI, String localName,
			Attributes atts) {
		if (localName.compareTo("pane") == 0) 
			readPane(atts);
		return true;
	}
	
	protected boolean startSheetView(String namespaceURI, String localName, Attributes atts) {
		if (localName.compareTo("sheetView") == 0) {
			readSheetView(atts);
			parseState = 11;
		}
		return true;
	}

	protected boolean startCol(String namespaceURI, String localName, Attributes atts) {
		if (localName.compareTo("col") == 0) 
			readColumn(atts);
		return true;
	}

	/**
	 * Never turns on readingText, so phonetic text inside rPh is left out of the cell value.
	 */
	protected boolean startIgnored(String namespaceURI, String localName,
			Attributes atts) {
		return true;
	}

	protected boolean startInlineString(String namespaceURI, String localName,
			Attributes atts) {
		if (localName.compareTo("t") == 0) {
			readingText = true;
		}
		else if (localName.compareTo("r") == 0) {
			parseState = 7;
		}
		else if (localName.compareTo("rPh") == 0) {
			parseState = 8;
		}
		return true;
	}
	
	/**
	 * f also turns on text collection; endCellValue moves that text into cellText and clears it,
	 * so the formula does not mix with the text of a following v.
	 */
	protected boolean startCellValue(String namespaceURI, String localName,
			Attributes atts) {
		if (localName.compareTo("v") == 0) {
			readingText = true;
		}
		else if (localName.compareTo("f") == 0) {
			readFormula(atts);
			readingText = true;
		}
		else if (localName.compareTo("is") == 0) {
			parseState = 6;
		}
		return true;
	}

	
	/**
	 * Per-cell fields are reset before readCell so nothing from the previous cell carries into
	 * this one.
	 */
	protected boolean startCell(String namespaceURI, String localName,
			Attributes atts) {
		if (localName.compareTo("c") == 0) {
			cellType = 3;
			cellText = null;
			sharedIndex = -1;
			parseState = 5;
			readCell(atts);
		}
		return true;
	}

	/**
	 * Inside sheetData any element other than row is taken as malformed: parseError is set and
	 * false is returned.
	 */
	protected boolean startRow(String namespaceURI, String localName,
			Attributes atts) {
		boolean result = true;
		if (localName.compareTo("row") == 0) {
			parseState = 4;
			readRow(atts);
		}
		else {
			parseError = EParseErr.EBadXml;
			result = false;
		}
		return result;
	}

	protected boolean startChartDrawing(String namespaceURI, String localName,
			Attributes atts) {
		if (localName.compareTo("drawing") == 0) {
			hasDrawing = true;
			readDrawingRelId(atts);
		}
		return true;
	}

	/**
	 * Other children pass without a state change; sheetFormatPr and drawing are read from their
	 * attributes alone.
	 */
	protected boolean startWorksheetChild(String namespaceURI, String localName,
			Attributes atts) {
		if (localName.compareTo("sheetData") == 0) 
			parseState = 3;
		else if (localName.compareTo("cols") == 0) 
			parseState = 1;
		else if (localName.compareTo("drawing") == 0) {
			hasDrawing = true;
			readDrawingRelId(atts);
		}
		else if (localName.compareTo("sheetViews") == 0) 
			parseState = 10;
		else if (localName.compareTo("sheetFormatPr") == 0) 
			readSheetFormat(atts);
		else if (localName.compareTo("mergeCells") == 0) 
			parseState = 13;
		else if (localName.compareTo("autoFilter") == 0) {
			parseState = 14;
			readAutoFilter(atts);
		}
		return true;
	}

	/**
	 * Returns to the filterColumn state and, when blank was false and no filter child came, adds
	 * the pending criterion before the column is finished.
	 */
	protected boolean endFilters(String namespaceURI, String localName) {
		if (localName.compareTo("filters") == 0) {
			parseState = 15;
			if (filtersPending) {
				addPendingFilter();
				filtersPending = false;
			}
		}
		return true;
	}

	/**
	 * Passes the collected list to the auto-filter under the absolute column and then clears the
	 * column; a column with nothing collected passes nothing.
	 */
	protected boolean endFilterColumn(String namespaceURI, String localName) {
		if (localName.compareTo("filterColumn") == 0) {
			parseState = 14;
			if (currentFilterColumn != null) {
				if (currentFilterColumn._filters != null) {
					w autoFilter = sheet.Dv();
					if (autoFilter != null) 
						autoFilter.b(computeColumn(autoFilter), currentFilterColumn._filters);
				}
				currentFilterColumn = null;
			}
		}
		return true;
	}
	
	protected boolean endSheetView(String namespaceURI, String localName) {
		if (localName.compareTo("sheetView") == 0) 
			parseState = 10;
		return true;
	}
	
	protected boolean endSheetViews(String namespaceURI, String localName) {
		if (localName.compareTo("sheetViews") == 0) 
			parseState = 2;
		return true;
	}

	protected boolean endCols(String namespaceURI, String localName) {
		if (localName.compareTo("cols") == 0) 
			parseState = 2;
		return true;
	}

	protected boolean endPhonetic(String namespaceURI, String localName) {
		if (localName.compareTo("t") == 0) {
			readingText = false;
		}
		else if (localName.compareTo("rPh") == 0) {
			parseState = 6;
		}
		return true;
	}

	/**
	 * The inline text is not cleared here; it stays until the c element closes and is then passed
	 * to setCellValue.
	 */
	protected boolean endInlineString(String namespaceURI, String localName) {
		if (localName.compareTo("t") == 0) {
			readingText = false;
		}
		else if (localName.compareTo("is") == 0) {
			parseState = 5;
		}
		return true;
	}

	protected boolean endCellValue(String namespaceURI, String localName) {
		if (localName.compareTo("c") == 0) {
			parseState = 4;
			setCellValue(text);
			clearText();
		}
		else if (localName.compareTo("v") == 0) {
			readingText = false;
		}
		else if (localName.compareTo("f") == 0) {
			readingText = false;
			appendCellText(text);
			clearText();
		}
		return true;
	}

	protected boolean endRow(String namespaceURI, String localName) {
		if (localName.compareTo("row") == 0) {
			parseState = 3;
		}
		return true;
	}

	protected boolean endSheetData(String namespaceURI, String localName) {
		if (localName.compareTo("sheetData") == 0) {
			parseState = 2;
		}
		return true;
	}

	protected boolean endChartsheet(String namespaceURI, String localName) {
		if (localName.compareTo("chartsheet") == 0) {
			parseState = 0;
		}
		return true;
	}

	protected boolean endWorksheet(String namespaceURI, String localName) {
		if (localName.compareTo("worksheet") == 0) {
			parseState = 0;
			if (sheet != null)
				sheet.blL();
		}
		return true;
	}
	
	/**
	 * Null ids are skipped.
	 */
	protected void addDrawingRelId(String drawingRIdRel) {
		if (drawingRIdRel != null) {
			if (drawingRelIds == null) {
				drawingRelIds = new ArrayList<String>();
			}
			drawingRelIds.add(drawingRIdRel);
		}
	}

	/**
	 * Only uppercase letters count, each one a base-26 digit from 1 to 26. For AB12: A gives 1, B
	 * gives 1*26+2=28, and the result is 27. A reference without letters gives -1.
	 */
	protected int columnIndexOf(String cellRef) {
		int result = 0;
		int maxpos = cellRef.length();
		for (int pos = 0; pos < maxpos; pos++ ) {
			int ch = (int)cellRef.charAt(pos);
			if ((ch >= 65) && (ch <= 90)) {
				result *= 26;
				result += (ch - 65 + 1);
			}
		}
		return result - 1;
	}

	/**
	 * Reads the digits after the leading letters, so AB12 gives 11; a reference without digits
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	protected int rowIndexOf(String cellRef) {
		int maxpos = cellRef.length();
		int pos;
		for (pos = 0; pos < maxpos; pos++ ) {
			char ch = cellRef.charAt(pos);
			if ((ch < 'A') || (ch > 'Z'))
				break;
		}
		String value = cellRef.substring(pos);
		return Integer.valueOf(value) - 1;
	}
	
	// maps the error text of an error cell to its error code; other text is read as a number
	protected int parseErrorCode(String value) {
		if (value.compareTo("#NULL!") == 0) return 0x00;
		if (value.compareTo("#DIV/0!") == 0) return 0x07;
		if (value.compareTo("#VALUE!") == 0) return 0x0F;
		if (value.compareTo("#REF!") == 0) return 0x17;
		if (value.compareTo("#NAME?") == 0) return 0x1D;
		if (value.compareTo("#NUM!") == 0) return 0x24;
		if (value.compareTo("#N/A") == 0) return 0x2A;
		// Text that is neither a known error nor a number throws NumberFormatException, which the
		// catch in setCellValue absorbs, leaving the cell without a value.
		return Integer.valueOf(value);
	}

	/**
	 * Plain cells, with no formula text and no shared reference, take the value by cellType; a
	 * shared string cell first swaps its index for the string, so "3" gives the fourth entry of
	 * sharedStrings. Formula cells get their formula through applySharedFormula and keep the value
	 * as the cached result.
	 */
	protected void setCellValue(String cellValue) {
		if (currentCell != null) {
			if ((cellText == null) && (sharedIndex < 0)) {
				if (cellValue != null) {
					if (isSharedStringCell) {
						int index = Integer.valueOf(cellValue);
						cellValue = sharedStrings.getString(index);
					}
					try {
						if (cellType == 1) {
							ae str = new ae(cellValue);
							currentCell.c(str);
						}
						else if (cellType == 4) {
							boolean bval = parseBoolean(cellValue, false);
							currentCell.hm(bval);
						}
						else if (cellType == 5) {
							int error = parseErrorCode(cellValue);
							currentCell.ai((byte)error);
						}
						else if (cellType == 0) {
							double value = Double.valueOf(cellValue);
							currentCell.ab(value);
						}
						else {
							ae str = new ae(cellValue);
							currentCell.c(str);
						}
					}
					catch (Throwable t) {
					}
				}
			}
			else {
				// The cached result is stored as a number when it parses as one; in a boolean cell
				// 0 and 1 become false and true, and text that is not a number is stored as a
				// string. A formula cell without a cached value calls workbook.hH(true) instead.
				applySharedFormula();
				if (cellValue != null) {
					ae str = new ae(cellValue);
					try {
						double dvalue = Double.valueOf(cellValue);
						if (cellType == 4) {
							if (dvalue == 0)
								currentCell.hm(false);
							else if (dvalue == 1)
								currentCell.hm(true);
							else 
								currentCell.ab(dvalue);
						}
						else 
							currentCell.ab(dvalue);
					} catch (Exception e) {
						currentCell.c(str);
					}
				}
				else {
					workbook.hH(true);
				}
			}
		}	
	}
	
	/**
	 * Several pieces of text join in arrival order; null is skipped.
	 */
	protected void appendCellText(String value) {
		if (value != null) {
			if (cellText == null)
				cellText = value;
			else {
				cellText = cellText.concat(value);
			}
		}
	}

	/**
	 * An index out of range, or no ids at all, gives null.
	 */
	public String getDrawingRelId(int index) {
		if ((drawingRelIds != null) && (index >= 0) && (index < drawingRelIds.size())) 
			return drawingRelIds.get(index);
		return null;
	}
	
	/**
	 * r is one-based; the row used is the running index plus one, or the r value when that lies
	 * further on. Starting from -1, a row with r="5" goes to index 4, and a next row with r="3"
	 * goes to 5, not 2, because a lower r never moves the index back.
	 */
	protected void readRow(Attributes attributes) {
		currentRow = null;
		currentCol = -1;
		int	rowIndex = -1; 
		String style = null;
		boolean customFormat = false; 
		String rowHeight = null;
		boolean hasValidHeight = false; 
		boolean hidden = false;
		int attr = attributes.getIndex("r");
		if (-1 != attr) 
			rowIndex = Integer.valueOf(attributes.getValue(attr)) - 1;
		attr = attributes.getIndex("s");
		if (-1 != attr) 
			style = attributes.getValue(attr);
		attr = attributes.getIndex("customFormat");
		if (-1 != attr) 
			customFormat = parseBoolean(attributes.getValue(attr), false);
		attr = attributes.getIndex("ht");
		if (-1 != attr) {
			rowHeight = attributes.getValue(attr);
			hasValidHeight = true;
		}
		attr = attributes.getIndex("hidden");
		if (-1 != attr) 
			hidden = parseBoolean(attributes.getValue(attr), false);
		currentRowIndex++;
		if (rowIndex == -1) {
			rowIndex = currentRowIndex;
		}
		else if (rowIndex > currentRowIndex) {
			currentRowIndex = rowIndex;
		}
		// The height is parsed as a float, and a row style is applied only when customFormat is
		// true and s holds a non-negative index.
		currentRow = sheet.FG(currentRowIndex); 
		if (hasValidHeight) {
			float height = Float.valueOf(rowHeight);
			currentRow.bk(height);
		}
		if (hidden)
			currentRow.gx(hidden);
		if (customFormat) {
			int styleIndex = -1;
			if (style != null) {
				styleIndex = Integer.valueOf(style);
				if (styleIndex >= 0) {
					g extStyle = styles.getCellStyle(styleIndex);
					if (extStyle != null)
						currentRow.g(extStyle); 
				}
			}
		}
	}
	
	/**
	 * The id is looked up in the relationships namespace, so an id attribute outside that
	 * namespace is not read.
	 */
	protected void readDrawingRelId(Attributes attributes) {
		int attr = attributes.getIndex("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
		if (-1 != attr) {
			addDrawingRelId(attributes.getValue(attr));
		}
	}
}
