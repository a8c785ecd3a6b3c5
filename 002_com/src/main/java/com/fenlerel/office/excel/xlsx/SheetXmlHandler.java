/*
 * Reads one worksheet or chartsheet XML entry through SAX callbacks and writes what it finds into
 * the sheet object it was given: rows, cells and values, column settings, sheet views and frozen
 * panes, merged ranges, hyperlinks, auto filters, conditional formatting, and drawing and table
 * relationship ids. handleStartTag and handleEndTag dispatch on the integer parseState, and each
 * start element of interest moves one level deeper while its matching end element moves back, so
 * an element is only acted on inside its expected parent. A cell is assembled over several events:
 * parseCell reads its attributes, the base parser collects v and f text while collectingText is
 * on, and endCell hands the text to setCellValue, which sends formulas through flushCellText.
 * Shared formulas, the current filter column and color-scale entries keep partial state in fields
 * between events. Relationship id lists and the cells with '[' in their formula are kept for
 * callers to read or finish after parsing.
 */
package com.fenlerel.office.excel.xlsx;

import android.util.SparseArray;

import java.util.ArrayList;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.AutoFilterRecord;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.d;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.k;
import org.xml.sax.Attributes;

/**
 * Meaning of parseState as set by the handlers below: 0 outside any root, 1 cols, 2 worksheet, 3
 * sheetData, 4 row, 5 c, 6 is, 7 r, 8 rPh, 9 chartsheet, 10 sheetViews, 11 sheetView, 13
 * mergeCells, 14 autoFilter, 15 filterColumn, 16 customFilters, 17 filters, 18
 * conditionalFormatting, 19 cfRule, 20 dataBar, 21 colorScale, 22 tableParts, 23 hyperlinks.
 */
public class SheetXmlHandler extends BaseXmlParser
{
	/**
	 * Source of cell formats and colors; row, column and cell style indexes from the XML are
	 * looked up here by number.
	 */
	protected XlsxStylesHandler styles;
		
	protected at workbook;
	protected am sheet;
	protected ai currentRow;
	protected j currentCell;
	/**
	 * Zero-based column of the cell being parsed; shared formulas use it both as the anchor column
	 * and to work out column offsets.
	 */
	protected int currentColumn;

	protected int parseState;
	/**
	 * Zero-based index of the row being parsed; it starts at -1 so that the first row without an r
	 * attribute becomes row 0.
	 */
	protected int currentRowIndex;	
	protected long currentRowLong;
	
	/**
	 * Value kind of the current cell as mapped in parseCellAttributes: 0 number, 1 string, 4
	 * boolean, 5 error; parseCell sets 3 before the attributes are read.
	 */
	protected int cellType;
	
	/**
	 * When true, the collected v text is an index into sharedStrings rather than the value itself.
	 */
	protected boolean isSharedString;
	protected SharedStringsParser sharedStrings;
	protected ArrayList<String> pendingStrings;
	
	protected boolean isChartSheet;
	
	protected long defaultDelay;
	protected long lastIndexValue;
	
	protected String pendingText;
	/**
	 * Formula text gathered from the cell's f element; null means the cell has no formula text of
	 * its own.
	 */
	protected String currentText;
	
	protected String sheetName;
	
	/**
	 * Set once a col element with a zero-based min above 100 has been applied; later col elements
	 * are then skipped.
	 */
	protected boolean columnLimitReached;
	
	protected boolean hasDrawing = false;

	/**
	 * Fetched from the sheet on the first hyperlink and reused for every later one.
	 */
	private org.apache.poi.hssf.a.e hyperlinkTable;
	
	/**
	 * Resolves a hyperlink's relationship id to its target in addHyperlink.
	 */
	private WorksheetRelsParser relationResolver;

	public boolean isDrawingPresent()		{ return hasDrawing; }

	// IDs of the related drawings
	protected ArrayList<String> drawingRelIds;
	/**
	 * Relationship ids of tablePart elements in document order, or null if none were seen.
	 */
	protected ArrayList<String> tableRelIds;
	
	/**
	 * Null ids are dropped and the list is created on first use, so getDrawingRelCount reports 0
	 * until an id arrives; duplicate ids are kept.
	 */
	protected void addDrawingRelId(String rid)
	{
		if (rid != null)
		{
			if (drawingRelIds == null)
				drawingRelIds = new ArrayList<String>();
			drawingRelIds.add(rid);
		}
	}
	
	protected void addTableRelId(String rid)
	{
		if (rid != null)
		{
			if (tableRelIds == null)
				tableRelIds = new ArrayList<String>();
			tableRelIds.add(rid);
		}
	}

	public int getDrawingRelCount()				{ return drawingRelIds == null ? 0 : drawingRelIds.size(); }
	/**
	 * An index outside 0..count-1, or no list at all, gives null instead of an exception.
	 */
	public String getDrawingRelId(int idx)
	{
		if (drawingRelIds != null && idx >= 0 && idx < drawingRelIds.size())
			return drawingRelIds.get(idx);
		return null;
	}

	/**
	 * The asserts only run when Java assertions are enabled; otherwise null arguments are accepted
	 * here and fail later when used.
	 */
	public SheetXmlHandler(at wkb, am sd,
						   SharedStringsParser srd, XlsxStylesHandler srds,						
						   String sn, WorksheetRelsParser rp)
	{			
		assert(sd != null);
		assert(wkb != null);
		assert(srd != null);
		assert(srds != null);
	
		sharedStrings = srd;
		styles = srds;
		workbook = wkb;
		sheet = sd;
		// Stored once here and later passed to the formula parsing of conditional formatting
		// rules.
		_sheetIndex = workbook.r(sheet);
		parseState = 0;
		// -1 so the first row without an r attribute lands at index 0 after parseRowStart
		// increments it.
		currentRowIndex = -1;
		currentRowLong = 0;
		isSharedString = false;
		pendingStrings = null;
		isChartSheet = false;
		defaultDelay = 5;
		lastIndexValue = -1;	
		pendingText = null;
		sheetName = sn;
		currentText = null;
		columnLimitReached = false;
		sheet.gF(true);
		
		hasDrawing = false;
		drawingRelIds = null;
		tableRelIds = null;
		relationResolver = rp;
	}
	
	@Override
	protected boolean openSource()
	{
		// Gives false without touching the stream when either the zip stream or the entry name is
		// missing; otherwise the result of opening the entry named sheetName.
		return (zipStream != null && sheetName != null ? zipStream.openEntry(sheetName) : false);
	}
	
	@Override
	protected boolean handleStartTag(String uri, String localName, Attributes attrs)
	{
		boolean res = true;
		
		// Exactly one branch matches a given state; state 0 and any state not listed fall through
		// to the root check at the end.
		if (5 == parseState)
			res = parseCellValueStart(uri, localName, attrs);
		else if (8 == parseState)
			res = parseIgnored(uri, localName, attrs);
		else if (7 == parseState)
			res = beginText(uri, localName, attrs);
		else if (6 == parseState)
			res = parseRichTextStart(uri, localName, attrs);
		else if (4 == parseState)
			res = parseCell(uri, localName, attrs);
		else if (13 == parseState)
			res = parseMergeCell(uri, localName, attrs);
		else if (23 == parseState)
			res = parseHyperlink(uri, localName, attrs);		
		else if (3 == parseState)
			res = parseRow(uri, localName, attrs);
		else if (2 == parseState)
			res = parseWorksheetChild(uri, localName, attrs);
		else if (9 == parseState)
			res = parseDrawingStart(uri, localName, attrs);
		else if (1 == parseState)
			res = parseCol(uri, localName, attrs);
		else if (11 == parseState)
			res = parsePane(uri, localName, attrs);
		else if (10 == parseState)
			res = parseSheetView(uri, localName, attrs);	
		else if (14 == parseState)
			res = parseAutoFilterColumn(uri, localName, attrs);		
		else if (15 == parseState)
			res = parseFilterContainer(uri, localName, attrs);		
		else if (16 == parseState)
			res = parseCustomFilter(uri, localName, attrs);
		else if (17 == parseState)
			res = parseFilter(uri, localName, attrs);	
		else if (18 == parseState)
			res = parseCfRule(uri, localName, attrs);			
		else if (19 == parseState)
			res = parseCfRuleChild(uri, localName, attrs);	
		else if (20 == parseState)		
			res = parseCfColor(uri, localName, attrs);
		else if (21 == parseState)
			res = parseColorScaleEntry(uri, localName, attrs);
		else if (22 == parseState)
			res = parseTablePart(uri, localName, attrs);
		else
		{
			// Only these two root names leave state 0; under any other root every descendant
			// element is ignored.
			if (localName.compareTo("worksheet") == 0)
				parseState = 2;
			else if (localName.compareTo("chartsheet") == 0)
			{
				// A chartsheet only looks for drawing elements, through parseDrawingStart.
				parseState = 9;
				isChartSheet = true;
				if (sheet != null)
					sheet.gD(true);
			}
		}
		
		return res;
	}
	
	@Override
	protected boolean handleEndTag(String uri, String localName)
	{
		boolean res = true;
		
		// End tags mirror the start dispatch; each handler moves the state back only when the
		// closing name matches its own element, so other end tags leave the state alone.
		if (5 == parseState)
			res = endCell(uri, localName);
		else if (8 == parseState)
			res = endTextRun(uri, localName);
		else if (7 == parseState)
			res = endRunText(uri, localName);
		else if (6 == parseState)
			res = endInlineString(uri, localName);
		else if (4 == parseState)
			res = endRow(uri, localName);
		else if (3 == parseState)
			res = endSheetData(uri, localName);
		else if (13 == parseState)
			res = endMergeCells(uri, localName);
		else if (23 == parseState)
			res = endHyperlinks(uri, localName);
		else if (2 == parseState)
			res = endWorksheet(uri, localName);
		else if (9 == parseState)
			res = endChartSheet(uri, localName);	
		else if (1 == parseState)
			res = endCols(uri, localName);
		else if (11 == parseState)
			res = endSheetView(uri, localName);
		else if (10 == parseState)
			res = endSheetViews(uri, localName);
		else if (14 == parseState)
			res = endAutoFilter(uri, localName);
		else if (15 == parseState)
			res = endFilterColumn(uri, localName);	
		else if (16 == parseState)
			res = endCustomFilters(uri, localName);
		else if (17 == parseState)
			res = endFilters(uri, localName);
		else if (18 == parseState)
			res = endConditionalFormatting(uri, localName);
		else if (19 == parseState)
			res = endCfRuleChild(uri, localName);
		else if (20 == parseState)
			res = endDataBar(uri, localName);
		else if (21 == parseState)
			res = endColorScale(uri, localName);
		else if (22 == parseState)
			res = endTableParts(uri, localName);
			
		return res;
	}

	/**
	 * Only mergeCell children are read; the state stays 13 until endMergeCells sees the closing
	 * mergeCells.
	 */
	protected boolean parseMergeCell(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("mergeCell") == 0)
			parseMergeCellRef(attrs);
		return true;
	}
	
	/**
	 * Each hyperlink child is added directly; state 23 lasts until the closing hyperlinks element.
	 */
	protected boolean parseHyperlink(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("hyperlink") == 0)
			addHyperlink(attrs);
		return true;
	}
	
	protected boolean endHyperlinks(String uri, String localName)
	{
		if (localName.compareTo("hyperlinks") == 0)
		{
			parseState = 2;
		}
		return true;
	}

	/**
	 * Starts collecting entries for one filter column and moves to state 15, where the filter kind
	 * elements are recognised.
	 */
	protected boolean parseAutoFilterColumn(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("filterColumn") == 0)
		{
			beginFilterColumn(attrs);
			
			parseState = 15;
		}	
		
		return true;
	}

	/**
	 * Each customFilter adds one condition to the entry created by parseCustomFilters for the
	 * enclosing customFilters element.
	 */
	protected boolean parseCustomFilter(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("customFilter") == 0)
			applyCustomFilterOperator(attrs);
			
		return true;
	}
	
	/**
	 * Any filter value child cancels a deferred blank entry, so addPendingBlankFilter only runs
	 * for a filters element that has no filter children.
	 */
	protected boolean parseFilter(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("filter") == 0)
		{
			pendingBlankFilter = false;
			parseFilterValue(attrs);
		}			
		return true;
	}
	
	/**
	 * customFilters and filters open their own states for their children; dynamicFilter and top10
	 * are handled here in one step and the state stays 15.
	 */
	protected boolean parseFilterContainer(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("customFilters") == 0)
		{
			parseCustomFilters(attrs);
			parseState = 16;
		}
		else if (localName.compareTo("dynamicFilter") == 0)
		{
			parseDynamicFilter(attrs);
		}
		else if (localName.compareTo("filters") == 0)
		{
			// Cleared before parseFilters so a value left by an earlier filters element can't
			// carry over.
			pendingBlankFilter = false;
			parseFilters(attrs);
			parseState = 17;
		}
		else if (localName.compareTo("top10") == 0)
		{
			parseTop10(attrs);
		}			
		
		return true;
	}

	/**
	 * Adds one comparison to the last entry of the current column, and only when that entry
	 * reports bzM() equal to 3; the cast below relies on it being the aa.a added by
	 * parseCustomFilters. The operator is mapped to a code passed to By, and an operator not
	 * listed drops the condition. Example: operator="greaterThan" val="10" gives By(4), an(10.0)
	 * and setType(4). Any exception is swallowed, so a malformed customFilter is simply skipped.
	 */
	private void applyCustomFilterOperator(Attributes attrs)
	{
		try
		{
			if (currentFilterColumn == null || sheet == null || currentFilterColumn._filters == null)
				return;
			
			int filterCount = currentFilterColumn._filters.size();
			if (filterCount <= 0)
				return;
			
			aa.d f = currentFilterColumn._filters.get(filterCount - 1);
			if (f == null || f.bzM() != 3)
				return;
			
			int op = attrs.getIndex("operator");
			if (-1 == op) return;
			
			String sop = attrs.getValue(op);
			if (sop == null) return;
			
			int vl = attrs.getIndex("val");
			if (-1 == vl) return;
			
			String sVal = attrs.getValue(vl);
			if (sVal == null) return;
			
			aa fMgr = sheet.getFilterManager();
			if (fMgr == null)
				return;
			
			aa.c cf = new aa.c();
			cf.lN(getFilterIndex(fMgr));
			cf.an(0.0);
			
			if (sop.compareTo("equal") == 0)
				cf.By(2);
			else if (sop.compareTo("greaterThan") == 0)
				cf.By(4);
			else if (sop.compareTo("greaterThanOrEqual") == 0)
				cf.By(6);
			else if (sop.compareTo("lessThan") == 0)
				cf.By(1);
			else if (sop.compareTo("lessThanOrEqual") == 0)
				cf.By(3);
			else if (sop.compareTo("notEqual") == 0)
				cf.By(5);
			else
				cf = null;
			
			if (cf == null)
				return;
			
			try
			{
				// Double.valueOf also takes forms such as "1e3" or "-2.5"; any text it rejects
				// goes to the boolean and text cases below.
				double dbl = Double.valueOf(sVal);
				cf.an(dbl);
				cf.setType(4);
			}
			catch (Throwable ex)
			{
				cf.an(0.0);
				// Only the exact uppercase strings TRUE and FALSE count as booleans, stored as 1.0
				// and 0.0; any other text is kept as a string with type 6.
				if (sVal.compareTo("TRUE") == 0)
				{
					cf.an(1.0);
					cf.setType(8);
				}	
				else if (sVal.compareTo("FALSE") == 0)
					cf.setType(8);
				else
				{
					cf.setType(6);
					cf.rU(sVal);
				}
			}
			
			// The first condition fills the empty slot through a; every later one goes through b.
			if (((aa.a)f).bQL() == null)
				((aa.a)f).a(cf);
			else
				((aa.a)f).b(cf);
		}
		catch (Throwable ex)
		{}
	}
	
	/**
	 * Set when a filters element has a blank attribute that parses as false; endFilters then adds
	 * a deferred entry unless a filter child cleared it.
	 */
	protected boolean pendingBlankFilter = false;
	
	/**
	 * Appends a new aa.a to the column's list so the customFilter children that follow find it as
	 * the last entry. The and attribute is passed through iR only when present, with false as the
	 * parseBoolean fallback.
	 */
	private void parseCustomFilters(Attributes attrs)
	{
		try
		{
			if (currentFilterColumn == null || sheet == null)
				return;
			aa fMgr = sheet.getFilterManager();
			if (fMgr == null)
				return;
			aa.a f = new aa.a();
			f.lN(getFilterIndex(fMgr));
			f.b((AutoFilterRecord)null);
			
			if (currentFilterColumn._filters == null)
				currentFilterColumn._filters = new ArrayList<aa.d>();
			currentFilterColumn._filters.add(f);
						
			int and = attrs.getIndex("and");
			if (-1 != and)
			{
				String sAnd = attrs.getValue(and);
				if (sAnd != null)
					f.iR(parseBoolean(sAnd, false));
			}
		}
		catch (Throwable ex)
		{}
	}
	
	/**
	 * Appends two entries in this order, an aa.a holding a fixed first condition and then an aa.b;
	 * keeping aa.b last lets parseFilterValue and addPendingBlankFilter find it as the final list
	 * entry. blank="1" adds a type-12 condition at once, blank="0" defers a type-14 one to
	 * endFilters, and no blank attribute adds neither.
	 */
	private void parseFilters(Attributes attrs)
	{
		try
		{
			if (currentFilterColumn == null || sheet == null)
				return;
			aa fMgr = sheet.getFilterManager();
			if (fMgr == null)
				return;
			
			aa.a pair = new aa.a();
			pair.lN(getFilterIndex(fMgr));
			pair.b((AutoFilterRecord)null);
			
			aa.c cf = new aa.c();
			cf.lN(getFilterIndex(fMgr));
			cf.an(5.0);
			cf.setType(0);
			cf.By(2);
			
			pair.a(cf);
			
			aa.b multi = new aa.b();
			multi.lN(getFilterIndex(fMgr));
			multi.b(null);
			multi.setType(0);
			multi.iS(true);
			multi.Lc(0);
			
			
			if (currentFilterColumn._filters == null)
				currentFilterColumn._filters = new ArrayList<aa.d>();
			
			// Only the presence of the attribute matters for the deferred case: any value that
			// parseBoolean doesn't read as true sets the pending flag.
			int blank = attrs.getIndex("blank");
			if (-1 != blank)
			{
				String sBlank = attrs.getValue(blank);
				if (parseBoolean(sBlank, false) == true)
				{
					cf = new aa.c();
					cf.lN(getFilterIndex(fMgr));
					cf.an(0.0);
					cf.setType(12);
					cf.By(2);
					
					multi.c(cf);
				}
				else
					pendingBlankFilter = true; 
			}
					
			// The order matters: parseFilterValue and addPendingBlankFilter look only at the last
			// entry.
			currentFilterColumn._filters.add(pair);
			currentFilterColumn._filters.add(multi);
		}
		catch (Throwable ex)
		{}
		
	}
	
	/**
	 * Runs from endFilters; it adds the type-14 condition to the last entry only if that entry
	 * reports bzM() equal to 2, which is why it has to wait until the filter children have been
	 * appended.
	 */
	private void addPendingBlankFilter()
	{
		try
		{
			if (currentFilterColumn == null || sheet == null || currentFilterColumn._filters == null)
				return;
			
			aa fMgr = sheet.getFilterManager();
			if (fMgr == null)
				return;
			
			int filterCount = currentFilterColumn._filters.size();
			if (filterCount <= 0)
				return;
			
			aa.d f = currentFilterColumn._filters.get(filterCount - 1);
			if (f == null || f.bzM() != 2)
				return;

			aa.c cf = new aa.c();
			cf.lN(getFilterIndex(fMgr));
			cf.an(0.0);
			cf.setType(14);
			cf.By(2);
			((aa.b)f).c(cf);
		}
		catch (Throwable ex)
		{}
	}

	/**
	 * Only aboveAverage and belowAverage are understood; any other type returns before anything is
	 * added. The chosen kind (1 or 2) goes to Lc, and the added condition uses comparison code 4
	 * for above and 1 for below. Both entries are stored only when multi.bQH() is positive after
	 * the condition was added.
	 */
	private void parseDynamicFilter(Attributes attrs)
	{
		try
		{
			if (currentFilterColumn == null || sheet == null)
				return;			
			aa fMgr = sheet.getFilterManager();
			if (fMgr == null)
				return;
			
			int averageType;
			int type = attrs.getIndex("type");
			if (-1 == type) return;
			String sType = attrs.getValue(type);
			if (sType == null) return;
			if(sType.compareTo("aboveAverage") == 0)
				averageType = 1;
			else if(sType.compareTo("belowAverage") == 0)
				averageType = 2;
			else return;
			
			aa.a pair = new aa.a();
			pair.lN(getFilterIndex(fMgr));
			pair.b((AutoFilterRecord)null);
			
			aa.c cf = new aa.c();
			cf.lN(getFilterIndex(fMgr));
			cf.an(5.0);
			cf.setType(0);
			cf.By(2);
			
			pair.a(cf);
			
			aa.b multi = new aa.b();
			multi.lN(getFilterIndex(fMgr));
			multi.b(null);
			multi.setType(0);
			multi.iS(true);
			multi.Lc(averageType);
			
			cf = new aa.c();
			cf.lN(getFilterIndex(fMgr));
			cf.an(0.0);
			cf.setType(4);
			if(averageType == 1)
				cf.By(4);
			else
				cf.By(1);
			
			multi.c(cf);
			if (multi.bQH() > 0)
			{
				if (currentFilterColumn._filters == null)
					currentFilterColumn._filters = new ArrayList<aa.d>();
				
				currentFilterColumn._filters.add(pair);
				currentFilterColumn._filters.add(multi);
			}
		}
		catch (Throwable ex)
		{}
		
	}
	
	/**
	 * The val attribute is required and must parse as a number, or no entry is added. percent
	 * defaults to false and top to true when absent. The stored count is the number truncated
	 * toward zero, so val="12.7" gives 12 and val="-3.9" gives -3.
	 */
	private void parseTop10(Attributes attrs)
	{
		try
		{
			if (currentFilterColumn == null || sheet == null)
				return;
			aa fMgr = sheet.getFilterManager();
			if (fMgr == null)
				return;
			
			int val = attrs.getIndex("val");
			if (-1 == val) return;
			String sval = attrs.getValue(val);
			if (sval == null) return;
			double val_double;
			try
			{
				val_double = Double.valueOf(sval);
			}
			catch (Throwable ex)
			{
				return;
			}
			
			boolean isPercent = false;
			int percent = attrs.getIndex("percent");
			if (-1 != percent)
			{
				String sPercent = attrs.getValue(percent);
				isPercent = parseBoolean(sPercent, false);
			}
			
			boolean isTop = true;
			int top = attrs.getIndex("top");
			if (-1 != top)
			{
				String sTop = attrs.getValue(top);
				isTop = parseBoolean(sTop, true);
			}
			
			int filtVal = attrs.getIndex("filterVal");
			if (-1 != filtVal)
			{
				String sfiltVal = attrs.getValue(filtVal);
				if (sfiltVal != null)
				{
				}
			}
			
			aa.e t = new aa.e();
			t.lN(getFilterIndex(fMgr));
			t.iU(isTop);
			// The cast truncates the fraction; values beyond the int range clamp to
			// Integer.MAX_VALUE or MIN_VALUE.
			t.Ld((int)val_double);
			t.iT(isPercent);
			
			if (currentFilterColumn._filters == null)
				currentFilterColumn._filters = new ArrayList<aa.d>();
			
			currentFilterColumn._filters.add(t);
		}
		catch (Throwable ex)
		{}
	}
	
	/**
	 * Collects the entries for one filterColumn element, from its start tag to its end tag, where
	 * the list is handed to the sheet's filter manager; _col is the colId offset inside the filter
	 * range.
	 */
	static class FilterColumn
	{
		protected int _col;

		protected ArrayList<aa.d> _filters;
		
		FilterColumn() 
		{
			_col = 0;
			_filters = null;
		}		
	}
	/**
	 * Null outside a filterColumn and when its colId is missing or invalid; every filter parsing
	 * step then returns without adding anything.
	 */
	protected FilterColumn currentFilterColumn = null;
	
	/**
	 * A missing, non-numeric or negative colId leaves currentFilterColumn null. Example: colId="2"
	 * creates a column with _col 2, while colId="x" leaves col at -1 and creates none.
	 */
	private void beginFilterColumn(Attributes attrs)
	{
		currentFilterColumn = null;
		
		int col = -1;
		int colIdx = attrs.getIndex("colId");
		if (-1 != colIdx)
		{
			String sColIdx = attrs.getValue(colIdx);
			if (sColIdx != null)
			{
				try
				{
					col = Integer.valueOf(sColIdx);					
				}
				catch (Throwable ex)
				{}
				
				if (col >= 0)
				{
					currentFilterColumn = new FilterColumn();
					currentFilterColumn._col = col;
				}
			}
		}
	}

	/**
	 * Returns to the worksheet level only on the closing mergeCells; other end tags inside it are
	 * ignored.
	 */
	protected boolean endMergeCells(String uri, String localName)
	{
		if (localName.compareTo("mergeCells") == 0)
		{
			parseState = 2;
		}
		return true;
	}
	
	/**
	 * Returns to the worksheet level after the whole autoFilter element, including all of its
	 * filter columns.
	 */
	protected boolean endAutoFilter(String uri, String localName)
	{
		if (localName.compareTo("autoFilter") == 0)
		{
			parseState = 2;
		}	
		
		return true;
	}
	
	protected boolean endCustomFilters(String uri, String localName)
	{
		if (localName.compareTo("customFilters") == 0)
			parseState = 15;
			
		return true;
	}
	
	/**
	 * The deferred blank entry is added here because only now is it known that no filter child
	 * cancelled it.
	 */
	protected boolean endFilters(String uri, String localName)
	{
		if (localName.compareTo("filters") == 0)
		{
			parseState = 15;
			if (pendingBlankFilter)
			{
				addPendingBlankFilter();
				pendingBlankFilter = false;
			}
		}			
		return true;
	}

	/**
	 * A column is registered only if it gathered at least one entry; clearing currentFilterColumn
	 * afterwards keeps the next filterColumn from appending to this list.
	 */
	protected boolean endFilterColumn(String uri, String localName)
	{
		if (localName.compareTo("filterColumn") == 0)
		{
			parseState = 14;
			if (currentFilterColumn != null)
			{
				if (currentFilterColumn._filters != null)
				{
					// The filter manager is read from the sheet, so it is the one installed by
					// parseAutoFilterRef if the autoFilter ref parsed.
					aa fMgr = sheet.getFilterManager();
					if (fMgr != null)
						fMgr.b(getFilterIndex(fMgr), currentFilterColumn._filters);
				}
				currentFilterColumn = null;
			}
		}	
		
		return true;
	}
	
	/**
	 * Inside sheetView only pane elements are read; selection and other children are ignored.
	 */
	protected boolean parsePane(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("pane") == 0)
			parsePaneAttributes(attrs);
			
		return true;
	}

	protected boolean endSheetView(String uri, String localName)
	{
		if (localName.compareTo("sheetView") == 0)
			parseState = 10;
			
		return true;
	}
	
	/**
	 * Each sheetView is read and opens state 11 for its pane; a later sheetView calls the same
	 * setters again.
	 */
	protected boolean parseSheetView(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("sheetView") == 0)
		{
			parseSheetViewAttributes(attrs);
			parseState = 11;
		}
			
		return true;
	}
	
	protected boolean endSheetViews(String uri, String localName)
	{
		if (localName.compareTo("sheetViews") == 0)
			parseState = 2;
			
		return true;
	}
	
	/**
	 * Each col element is applied as it arrives; state 1 ends at the closing cols element.
	 */
	protected boolean parseCol(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("col") == 0)
		{
			parseColumnAttributes(attrs);
		}		
		return true;
	}
	
	/**
	 * Holds workbook.r(sheet) from the constructor, passed to the formula parsing in
	 * endCfRuleChild.
	 */
	private int _sheetIndex = -1;
	
	protected boolean endCols(String uri, String localName)
	{
		if (localName.compareTo("cols") == 0)
			parseState = 2;
		
		return true;
	}
	
	/**
	 * Used in state 8 (inside rPh), so no start element there turns text collection on and
	 * phonetic text stays out of the cell value.
	 */
	protected boolean parseIgnored(String uri, String localName, Attributes attrs)
	{
		return true;
	}
	
	/**
	 * Leaving rPh returns to the inline string state 6.
	 */
	protected boolean endTextRun(String uri, String localName)
	{
		if (localName.compareTo("t") == 0)
		{
			collectingText = false;
		}
		else if (localName.compareTo("rPh") == 0)
			parseState = 6;
			
		return true;
	}
	
	/**
	 * Within a rich text run, only its t element collects text; run properties are ignored.
	 */
	protected boolean beginText(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("t") == 0)
		{
			collectingText = true;
		}
			
		return true;
	}
	
	/**
	 * Leaving r returns to state 6, where a further r or t can follow.
	 */
	protected boolean endRunText(String uri, String localName)
	{
		if (localName.compareTo("t") == 0)
		{
			collectingText = false;
		}
		else if (localName.compareTo("r") == 0)
			parseState = 6;
			
		return true;
	}

	/**
	 * Text of every run is collected into the same buffer; nothing here resets it between runs,
	 * since resetText only runs at the end of c or f.
	 */
	protected boolean parseRichTextStart(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("t") == 0)
			collectingText = true;
		else if (localName.compareTo("r") == 0)
			parseState = 7;
		else if (localName.compareTo("rPh") == 0)
			parseState = 8;
			
		return true;
	}

	/**
	 * Leaving is returns to the cell state so the closing c can store the gathered text.
	 */
	protected boolean endInlineString(String uri, String localName)
	{
		if (localName.compareTo("t") == 0)
		{
			collectingText = false;
		}
		else if (localName.compareTo("is") == 0)
			parseState = 5;
			
		return true;
	}

	/**
	 * For f the attributes are read before collection starts so shared formula state is set up
	 * before any formula text arrives.
	 */
	protected boolean parseCellValueStart(String uri, String localName, Attributes attrs)
	{
		if (localName.compareTo("v") == 0)
		{
			collectingText = true;
		}
		else if (localName.compareTo("f") == 0)
		{
			parseSharedFormula(attrs);
			collectingText = true;
		}
		else if (localName.compareTo("is") == 0)
			parseState = 6;
			
		return true;
	}
	
	/**
	 * Closing c stores the value and clears the buffer for the next cell; closing f moves the
	 * formula text to currentText and clears the buffer, so the v text that follows is collected
	 * on its own.
	 */
	protected boolean endCell(String uri, String localName)
	{
		if (localName.compareTo("c") == 0)
		{
			parseState = 4;
			
			setCellValue(textBuffer);
			resetText();
		}
		else if (localName.compareTo("v") == 0)
		{
			collectingText = false;			
		}
		else if (localName.compareTo("f") == 0)
		{
			collectingText = false;
			
			appendFormulaText(textBuffer);
			resetText();
		}
		
		return true;
	}

	/**
	 * Resets the per-cell formula state before the attributes are read; if the cell lacks an r
	 * attribute or its row is missing, currentCell stays null and setCellValue later does nothing.
	 */
	protected boolean parseCell(String uri, String localName, Attributes attributes)
	{
		//update the current cell based on its attributes and adjust the state
		if (localName.compareTo("c") == 0)
		{
			// Placeholder type; parseCellAttributes replaces it for every cell that has an r
			// attribute.
			cellType = 3;
			currentText = null;
			sharedFormulaIndex = -1;
			
			parseState = 5;
			parseCellAttributes(attributes);
		}
		
		return true;
	}

	/**
	 * Closing row returns to sheetData, where only another row start is accepted.
	 */
	protected boolean endRow(String uri, String localName)
	{
		if (localName.compareTo("row") == 0)
			parseState = 3;
		
		return true;
	}
	
	/**
	 * Creates the sheet row for a row element and applies its height, hidden flag, custom format
	 * and customHeight. A non-numeric r, ht or s throws NumberFormatException out of this method.
	 * The row index never goes backwards: it is always the previous index plus one, or r minus one
	 * when that is larger.
	 */
	protected void parseRowStart(Attributes attributes)
	{    	
		currentRow = null;
		int  tempRowPos = -1;    	
		int rowIndex = attributes.getIndex("r");
		if (-1 != rowIndex)
		{
			String str = attributes.getValue(rowIndex);
			tempRowPos =Integer.valueOf(str).intValue();
			tempRowPos--;// rows are zero-based           
		}
		
		int styleIndex = attributes.getIndex("s");
		String styleName = null;
		if (-1 != styleIndex)
			styleName = attributes.getValue(styleIndex);
		
		boolean customStyle = false;
		int fci = attributes.getIndex("customFormat");
		if (-1 != fci)
		{
			String sfci = attributes.getValue(fci);
			customStyle = parseBoolean(sfci, false);
		}
		
		int heightIndex = attributes.getIndex("ht");
		String rowHeightStr = null;
		boolean hasRowHeight = false;
		
		if (-1 != heightIndex)
		{
			rowHeightStr = attributes.getValue(heightIndex);
			hasRowHeight = true;
		}
		
		int zeroHeightIndex = attributes.getIndex("hidden");
		boolean hasZeroHeight = false;
		if (-1 != zeroHeightIndex)
		{
			String sHidden = attributes.getValue(zeroHeightIndex);
			hasZeroHeight = parseBoolean(sHidden, false);
		}
		
		// Incrementing first and only jumping forward keeps indices strictly increasing. Example:
		// rows r=1, r=5, then one without r give 0, 4 and 5; a repeated r=5 after that gets index
		// 6.
		currentRowIndex++;		
		
		if (-1 == tempRowPos)
		{
			//create anonymous row index
			tempRowPos = this.currentRowIndex;
		}
		else
		{
			if (tempRowPos > this.currentRowIndex)
				this.currentRowIndex = tempRowPos;
		}
		//create the row
		currentRow = sheet.Lo(currentRowIndex);

		//add row properties
		if (hasRowHeight)
		{
			// ht is parsed as a float in points, so ht="15.75" passes 15.75.
			float heightPoints = Float.valueOf(rowHeightStr).floatValue(); 
			currentRow.bl(heightPoints);
		}
		
		// hL is only called when hidden parses as true.
		if (hasZeroHeight)
			currentRow.hL(hasZeroHeight);
		
		// The row style is applied only when customFormat is true; s alone is not enough.
		if (customStyle && styleName != null)
		{
			int styleNameInt = Integer.valueOf(styleName).intValue();
			if (styleNameInt >= 0)
			{
				k cs = styles.getCellFormat(styleNameInt);
				if (cs != null)
					currentRow.h(cs); 
			}
		}
		
		int customHeightIndex = attributes.getIndex("customHeight");
		if (-1 != customHeightIndex)
		{
			String sCustomHeight = attributes.getValue(customHeightIndex);
			boolean cHeight = parseBoolean(sCustomHeight, false);
			
			// customHeight is passed whether it parses as true or false, but only when the
			// attribute is present.
			currentRow.iX(cHeight);
		}
	}
	
	private ArrayList<j> externalRefCells = null; // cells whose formulas contain '[', reparsed in finishExternalRefs

	/**
	 * Reads the id attribute in the relationships namespace; a drawing without one records
	 * nothing.
	 */
	protected void parseDrawingRelId(Attributes attributes)
	{
		int relId = attributes.getIndex("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
		if (-1 != relId)
			addDrawingRelId(attributes.getValue(relId));
	}

	/**
	 * Any element other than row directly inside sheetData sets EBadXml and returns false.
	 */
	protected boolean parseRow(String uri, String localName, Attributes attributes)
	{
		boolean res;
		if (localName.compareTo("row") == 0)
		{
			parseState = 4;
			parseRowStart(attributes);
			res = true;
		}
		else
		{
			parseError = EParseErr.EBadXml; 
			res = false;
		}
		
		return res;
	}

	protected boolean endSheetData(String uri, String localName)
	{
		if (localName.compareTo("sheetData") == 0)
			parseState = 2;
		
		return true;
	}

	/**
	 * Inside a chartsheet only drawing elements are looked at.
	 */
	protected boolean parseDrawingStart(String uri, String localName, Attributes attributes)
	{
		if (localName.compareTo("drawing") == 0)
		{
			hasDrawing = true;
			parseDrawingRelId(attributes);
		}
		
		return true;
	}

	protected boolean endChartSheet(String uri, String localName)
	{
		if (localName.compareTo("chartsheet") == 0)
			parseState = 0;
		
		return true;
	}

	/**
	 * Child elements not listed here keep the state at 2, so their own children are skipped until
	 * a known element follows. drawing is read in place without changing state.
	 */
	protected boolean parseWorksheetChild(String uri, String localName, Attributes attributes)
	{
		if (localName.compareTo("sheetData") == 0)
		{
			parseState = 3;
		}
		else if(localName.compareTo("cols") == 0)
		{
			parseState = 1;
		}
		else if(localName.compareTo("drawing") == 0)
		{
			hasDrawing = true;
			parseDrawingRelId(attributes);
		}
		else if(localName.compareTo("sheetViews") == 0)
		{
			parseState = 10;
		}
		else if (localName.compareTo("mergeCells") == 0)
		{
			parseState = 13;
		}
		else if (localName.compareTo("hyperlinks") == 0)
		{
			parseState = 23;
		}
		else if (localName.compareTo("autoFilter") == 0)
		{
			parseState = 14;
			parseAutoFilterRef(attributes);
		}
		else if (localName.compareTo("conditionalFormatting") == 0)
		{
			parseState = 18;
			
			// The sheet's conditional formatting holder is created on first use, and bOd is called
			// before the sqref is read; endConditionalFormatting calls bOe at the closing tag.
			d cfReg = sheet.bSl();
			if (cfReg == null)
			{
				cfReg = new d();
				sheet.b(cfReg);
			}
			cfReg.bOd();
			parseConditionalFormatting(attributes);
		}
		else if (localName.compareTo("tableParts") == 0)
		{
			parseState = 22;
		}
		
		return true;
	}

	/**
	 * Closing worksheet returns to state 0 and calls bRX on the sheet.
	 */
	protected boolean endWorksheet(String uri, String localName)
	{
		if (localName.compareTo("worksheet") == 0)
		{
			parseState = 0;
			if (sheet != null)
				sheet.bRX();
		}
		
		return true;
	}
	
	/**
	 * Finds the cell for a c element and sets its type and format. The cell is placed in the
	 * current row at the column given by the letters of r; the row digits in r are not used.
	 * Without s the style index is 0, so format 0 is applied if styles returns one; a non-numeric
	 * s throws NumberFormatException.
	 */
	protected void parseCellAttributes(Attributes attributes)
	{
		if (currentRow == null)
			return;
		
		currentCell = null;
		
		int cellIndex = attributes.getIndex("r"); 
		if (-1 == cellIndex)
			return;
		
		String cellIndexStr = attributes.getValue(cellIndex);		
		
		int cellType_ = attributes.getIndex("t");
		String strType = null;
		if (-1 != cellType_)
			strType = attributes.getValue(cellType_);
		
		int cellStyle = attributes.getIndex("s");
		String cellStyleName = null;
		if (-1 != cellStyle)
			cellStyleName = attributes.getValue(cellStyle);
		
		// Example: r="AB12" gives column 27.
		int column = parseColumnIndex(cellIndexStr);
		
		isSharedString = false;
		// s, inlineStr and str all become string type 1, but only s marks the value as a shared
		// string index; b, e and n map to 4, 5 and 0, and any other t value leaves cellType at 3.
		if (strType != null)
		{		
			if (strType.compareTo("s") == 0)
			{			
				isSharedString = true;
			
				cellType = 1;
			}				
			else if (strType.compareTo("b") == 0)
				cellType = 4;
			else if (strType.compareTo("e") == 0)
				cellType = 5;
			else if (strType.compareTo("inlineStr") == 0)
				cellType = 1;				
			else if (strType.compareTo("str") == 0)
				cellType = 1;
			else if (strType.compareTo("n") == 0)
				cellType = 0;		
		}
		else
			cellType = 0;		
			
		currentCell = currentRow.Lk(column);
		currentColumn = column;
		
		int cellNameStyleInt = 0;
		if (cellStyleName != null)
			cellNameStyleInt = Integer.valueOf(cellStyleName);
		if (cellNameStyleInt >= 0)
		{
			k cs = styles.getCellFormat(cellNameStyleInt);
			if (cs != null)
				currentCell.f(cs);
		}
	}
	
	// converts the column letters of a cell reference to a zero-based column index
	protected int parseColumnIndex(String cellIndexStr)
	{
		// Only uppercase letters count and digits are skipped. Example: "AB12" gives A to 1, then
		// 1*26+2=28, minus 1 is 27. A string with no uppercase letters gives -1.
		int retColumnIdx = 0;
		
		int len = cellIndexStr.length();
		for (int i = 0; i < len; ++i)
		{		
			char chr = cellIndexStr.charAt(i);
			if (chr >= 'A' && chr <= 'Z')			
				retColumnIdx = (retColumnIdx * 26) + (chr - 65 + 1);				
		}
		retColumnIdx--;
		
		return retColumnIdx;
	}

	/**
	 * Skips leading uppercase letters and parses the rest as a 1-based row, so "AB12" gives 11. A
	 * rest that isn't a plain integer, as in "$A$1", throws NumberFormatException.
	 */
	protected int parseRowIndex(String cellIndexStr)
	{
		int retRowIdx = 0;
		
		int len = cellIndexStr.length();
		int i = 0;
		for (i = 0; i < len; ++i)
		{		
			char chr = cellIndexStr.charAt(i);
			if (chr < 'A' || chr > 'Z')
				break;
		}
		cellIndexStr = cellIndexStr.substring(i);
		retRowIdx = Integer.valueOf(cellIndexStr) - 1;
				
		return retRowIdx;
	}

	/**
	 * Two paths. If the cell has formula text or a shared formula index, flushCellText sets the
	 * formula and the value is stored as a cached result: a number, true or false for a boolean 0
	 * or 1, or otherwise text. Without a formula the value is stored by cellType. A null value
	 * without formula leaves the cell unchanged.
	 */
	protected void setCellValue(String value)
	{
		if(currentCell == null) 
			return;
		
		if (currentText != null || sharedFormulaIndex >= 0)
		{			
			// apply the collected formula text to the current cell
			flushCellText();
			
			if (value != null)
			{
				ah rt = new ah(value);
				try
				{
					// For a formula cell with type 4, only exactly 0 and 1 become booleans; any
					// other number is stored as a number.
					double dValue = Double.valueOf(value).doubleValue();
				
					if (cellType == 4)
					{
						if (dValue == 0)
							currentCell.iI(false);
						else if (dValue == 1)
							currentCell.iI(true);
						else
							currentCell.ah(dValue);
					}							
					else
						currentCell.ah(dValue);
				}
				catch (Exception ex)
				{
					// A cached value that isn't a number, such as a string result, is kept as
					// text.
					currentCell.c(rt);							
				}
			}
			else
				workbook.jb(true);
			return;
		}
		
		if(value != null) 
		{
			if (isSharedString)
			{
				// This lookup sits outside the try below, so a non-numeric index throws out of
				// setCellValue.
				int idx = Integer.valueOf(value);
				value = sharedStrings.getString(idx);
			}
			
			// Any exception while storing is swallowed and the cell keeps no value.
			try
			{
				if(cellType == 1)
				{								
					ah rt = new ah(value);
					currentCell.c(rt);	
					// Returns early because nothing else is needed for string cells.
					return;
				}					
				else if (cellType == 4)
				{
					boolean bool = parseBoolean(value, false);
					currentCell.iI(bool);
				}
				else if (cellType == 5)
				{
					int e = parseErrorCode(value);
					currentCell.an((byte)e);
				}
				else if (cellType == 0)
				{
					double dValue = Double.valueOf(value);
					currentCell.ah(dValue);
				}
				else
				{
					ah rt = new ah(value);
					currentCell.c(rt);						
				}					
			}
			catch (Throwable ex)
			{}
		}		
	}

	// maps the error text of an error cell to its error code; other text is read as a number
	private int parseErrorCode(String value)
	{
		// Text that matches none of these must parse as an integer; anything else throws
		// NumberFormatException, which setCellValue catches.
		if (value.compareTo("#NULL!") == 0) return 0x00;
		if (value.compareTo("#DIV/0!") == 0) return 0x07;
		if (value.compareTo("#VALUE!") == 0) return 0x0F;
		if (value.compareTo("#REF!") == 0) return 0x17;
		if (value.compareTo("#NAME?") == 0) return 0x1D;
		if (value.compareTo("#NUM!") == 0) return 0x24;
		if (value.compareTo("#N/A") == 0) return 0x2A;
		return Integer.valueOf(value);
	}

	/**
	 * A ref that b.b cannot turn into a range is skipped.
	 */
	protected void parseMergeCellRef(Attributes attributes)
	{
		if(sheet != null)
		{
			int ref = attributes.getIndex("ref");
			if (-1 != ref)
			{
				b region = b.b(attributes.getValue(ref), workbook);
				if (region != null)   
				{
					sheet.s(region);
				}
			}
		}
	}

	/**
	 * Adds one hyperlink for a ref range. When location parses as a range in this workbook, the
	 * link uses location; otherwise it uses the target found through the r:id relationship, or
	 * null if there is no r:id. display is passed through as given.
	 */
	protected void addHyperlink(Attributes attributes)
	{
		if (sheet == null)
			return;
		
		int ref = attributes.getIndex("ref");
		if (-1 == ref)
			return;
		
		b region = b.b(attributes.getValue(ref), workbook);
		if (region == null)
			return;
		
		// The range is tagged with the sheet's index in the workbook before the link is built.
		region.lE(workbook.r(sheet));
		
		int idIdx = attributes.getIndex("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
		String url = null;
		if (idIdx != -1)
		{
			String rId = attributes.getValue(idIdx);
			url = relationResolver.findTarget(rId);
		}
		
		int display_idx = attributes.getIndex("display");
		String display = null;
		if (display_idx != -1)
			display = attributes.getValue(display_idx);
		
		int local_idx = attributes.getIndex("location");
		String local = null;
		if (local_idx != -1)
			local = attributes.getValue(local_idx);
		b localRange = b.b(local, workbook);
		
		// The table is fetched once, after bxg has been called on the sheet's bSg object, and
		// cached in hyperlinkTable.
		if (hyperlinkTable == null)
		{
			sheet.bSg().bxg();
			hyperlinkTable = sheet.bSg().fjs;
		}					
		org.apache.poi.hssf.a.e.a hyp;
		if (localRange != null)
			hyp = new org.apache.poi.hssf.a.e.a(region, local, display, workbook);
		else
			hyp = new org.apache.poi.hssf.a.e.a(region, url, display, workbook);
		hyperlinkTable.d(hyp);		
	}

	/**
	 * Applies one col element covering columns min..max (1-based in the XML, zero-based here).
	 * Both min and max are required; a non-numeric min, max, width or style throws
	 * NumberFormatException. Width is stored in 1/256 units, truncated: width="8.43" gives 2158.
	 */
	protected void parseColumnAttributes(Attributes attributes)
	{
		//cols are ignored once a column beyond 100 has been seen
		if (sheet == null || columnLimitReached)
			return;

		int minColumn = 0;
		int minIdx = attributes.getIndex("min");
		if (-1 != minIdx)
		{
			String minStr = attributes.getValue(minIdx);
			minColumn = Integer.valueOf(minStr).intValue() - 1;
		}
		else
			return;
					
		int maxColumn = 0;
		int maxIdx = attributes.getIndex("max");
		if (-1 != maxIdx)
		{
			String maxStr = attributes.getValue(maxIdx);
			maxColumn = Integer.valueOf(maxStr).intValue() - 1;
		}
		else
			return;
		
		int columnWidth = -1;  // -1 means the width is not known 
		int colWidthIdx = attributes.getIndex("width");
		if (-1 != colWidthIdx)
		{
			String colWidth = attributes.getValue(colWidthIdx);
			columnWidth = (int)(Double.valueOf(colWidth).doubleValue() * 256);
		}
		
		k columnStyle = null;
		int cssIdx = attributes.getIndex("style");
		int cellStyle = -1;
		if (-1 != cssIdx)
		{
			String cellStyleStr = attributes.getValue(cssIdx);
			cellStyle = Integer.valueOf(cellStyleStr);
		}
		// A style index of 0 or more is looked up; no style attribute keeps columnStyle null.
		if(cellStyle >= 0)
			columnStyle = styles.getCellFormat(cellStyle);
		
		boolean hidden = false;
		int hiddenIdx = attributes.getIndex("hidden");
		if (-1 != hiddenIdx)
		{
			String hiddenStr = attributes.getValue(hiddenIdx);
			hidden = parseBoolean(hiddenStr, false);
		}	    	
		
		sheet.a(minColumn, maxColumn, columnStyle, columnWidth, hidden);
		
		// The col that sets the limit is still applied. Example: min="102" gives minColumn 101, so
		// every later col element is skipped.
		if(minColumn > 100)
			columnLimitReached = true;
	}

	/**
	 * Null text is ignored; text from more than one f element is concatenated in order.
	 */
	protected void appendFormulaText(String text)
	{
		if (text != null)
		{
			if (currentText == null)
				currentText = text;
			else
				currentText += text;
		}			
	}

	// deals with the shared formulae
	protected void flushCellText()
	{
		if (currentText == null) // if the text is now empty and there is a shared formula index use it to get the right formula
		{
			// A cell that only carries a shared index takes the defining cell's text. Example:
			// anchor at row 4, column 2 and this cell at row 6, column 3 give offsets 2 and 1
			// passed to o. When both offsets are 0, o is not called. A missing index in
			// sharedFormulas gives null and nothing is set.
			if (sharedFormulaIndex >= 0)
			{
				SharedFormula sf = sharedFormulas.get(sharedFormulaIndex);
				if (sf != null)
				{
					// getText gives null for a row above the anchor row, so such a cell gets no
					// formula.
					currentText = sf.getText(currentRowIndex); 
					if (currentText != null)
						try
						{
							int rowOffset = sf.getRowOffset(currentRowIndex);
							int colOffset = sf.getColOffset(currentColumn);		
							
							if (rowOffset != 0 || colOffset != 0)
								currentCell.o(currentText, rowOffset, colOffset);
						}
						catch (Exception ex)
						{ 						
							currentCell.Kc(2);
						}
				}				
			}
		}
		else		
		{
			// The cell that defines a shared formula stores its own text under its si so later
			// cells with the same si can find it.
			if (pendingSharedFormula != null)
			{
				pendingSharedFormula._text = currentText; // fill in the text of the shared formulae that has been defined 
				sharedFormulas.put(pendingSharedFormula.sharedIndex, pendingSharedFormula);
				pendingSharedFormula = null;
			}
			try
			{
				// Kc(2) runs when rH throws. A formula containing '[' is recorded for
				// finishExternalRefs.
				currentCell.rH(currentText);
				if (currentText != null && currentText.indexOf('[') >= 0) // external workbook reference
				{
					if (externalRefCells == null)
						externalRefCells = new ArrayList<j>();
					externalRefCells.add(currentCell);
				}
			}
			catch (Exception ex)
			{ 						
				currentCell.Kc(2);
			}	
		}
	}	
	
	// worksheet pane parsing methods
	protected void parseSheetViewAttributes(Attributes attributes)
	{
		if (sheet == null)
			return;
		
		int showIdx = attributes.getIndex("showGridLines");
		if (-1 != showIdx)
		{
			String showGridLines = attributes.getValue(showIdx);
			boolean show = parseBoolean(showGridLines, true);
			sheet.gC(show);
		}
		else
			sheet.gC(true);
		
		int topLeftCellIndex = attributes.getIndex("topLeftCell");
		if (topLeftCellIndex != -1)
		{
			try
			{			
				String topLeftCell = attributes.getValue(topLeftCellIndex);
				int row = parseRowIndex(topLeftCell);
				int col = parseColumnIndex(topLeftCell);
				
				sheet.c((short)row, (short)col);
			}
			catch (Throwable ex)
			{}			
		}
		
		return;
	}
	
	/**
	 * Only frozen and frozenSplit panes are applied; any other state (or none) is ignored. xSplit
	 * and ySplit are read as floats and truncated, so "2.0" gives 2; a value that fails to parse
	 * stays 0. The column and row of topLeftCell are parsed separately, so if one fails the other
	 * still counts.
	 */
	protected void parsePaneAttributes(Attributes attributes)
	{
		if (sheet == null)
			return;
		
		boolean bFrozen = false;
		int stateIdx = attributes.getIndex("state"); 
		if (-1 != stateIdx)
		{
			String sState = attributes.getValue(stateIdx);
			if (sState.compareTo("frozenSplit") == 0 || sState.compareTo("frozen") == 0)
				bFrozen = true;
		}
		
		if (bFrozen)
		{			
			int nXPos = 0;
			int xIdx = attributes.getIndex("xSplit"); 
			if (-1 != xIdx)
			{
				String sXPos = attributes.getValue(xIdx);
				try
				{
					float fXPos = Float.parseFloat(sXPos);				
					nXPos = (int)fXPos;
				}
				catch(Throwable ex)
				{}
			}			
			
			int nYPos = 0;
			int yIdx = attributes.getIndex("ySplit"); 
			if (-1 != yIdx)
			{
				String sYPos = attributes.getValue(yIdx);
				try
				{
					float fYPos = Float.parseFloat(sYPos);				
					nYPos = (int)fYPos;
				}
				catch(Throwable ex)
				{}
			}
			
			int xPos = 0;
			int yPos = 0;
			
			int topLeftCellIndex = attributes.getIndex("topLeftCell");
			if (topLeftCellIndex != -1)
			{				
				String topLeftCell = attributes.getValue(topLeftCellIndex);
				try
				{
					xPos = parseColumnIndex(topLeftCell);					
				}
				catch (Throwable ex)
				{}
				try
				{
					yPos = parseRowIndex(topLeftCell);
				}
				catch (Throwable ex)
				{}				
			}			
			
			sheet.H(nXPos, nYPos, xPos, yPos);			
		}
	}

	/**
	 * A shared formula's anchor cell and text; later cells with the same shared index reuse the
	 * text with offsets from _row and _col.
	 */
	static class SharedFormula
	{
		protected int sharedIndex;
		protected int _row;
		protected int _col;
		protected String _text;
		
		SharedFormula()
		{
			sharedIndex = -1;
			_row = -1;
			_col = -1;
			_text = null;
		}

		protected String getText(int row)
		{
			if (_text == null || row < _row)
				return null;
			return _text;
		}

		/**
		 * Offsets are relative to the anchor cell: row 6 against an anchor at row 4 gives 2.
		 */
		protected int getRowOffset(int row)		{ return row - _row; }
		protected int getColOffset(int col)		{ return col - _col; }	
	}

	/**
	 * Keyed by the si attribute; a later definition with the same si replaces the earlier one.
	 */
	protected SparseArray<SharedFormula> sharedFormulas = new SparseArray<SharedFormula>();
	protected SharedFormula pendingSharedFormula = null;
	protected int sharedFormulaIndex = -1; // shared index of a cell that reuses a previously defined shared formula
		
	/**
	 * Called when f starts. It first clears both shared formula fields, so a plain f also drops
	 * state from the previous cell. With t="shared", a ref attribute makes this cell the anchor at
	 * the current row and column; without ref the cell reuses index si. A missing si counts as 0;
	 * a non-numeric si throws NumberFormatException.
	 */
	private void parseSharedFormula(Attributes attributes)
	{
		pendingSharedFormula = null;
		sharedFormulaIndex = -1;
		
		int t = attributes.getIndex("t");
		if (-1 != t)
		{
			String sharedFormula = attributes.getValue(t);
			if (sharedFormula != null)
			{
				if (sharedFormula.compareTo("shared") == 0)
				{
					int sharedIndex = 0;
					
					int si = attributes.getIndex("si");
					if (-1 != si)
					{
						String nSharedIndex = attributes.getValue(si);
						if (nSharedIndex != null)
							sharedIndex = Integer.valueOf(nSharedIndex);
					}					
					
					int ref = attributes.getIndex("ref");
					if (-1 != ref) // the cell defining the shared formula
					{
						pendingSharedFormula = new SharedFormula();
						
						pendingSharedFormula._row = currentRowIndex;
						pendingSharedFormula._col = currentColumn;
						pendingSharedFormula.sharedIndex = sharedIndex;
					}
					else
						sharedFormulaIndex = sharedIndex;
				}
			}
		}
	}
		
	// auto filter parsing methods
	private void parseAutoFilterRef(Attributes attributes)
	{		
		int ref = attributes.getIndex("ref");
		if (-1 != ref)
		{
			String strCellRange = attributes.getValue(ref);
			
			if (strCellRange != null)
			{
				b filterRange = b.b(strCellRange, workbook);
				if (filterRange != null)
				{
					aa filterManager = new aa();
					filterManager.KW(filterRange.bCd());
					filterManager.KX(filterRange.bCe());
					filterManager.Ie(filterRange.bDa());
					filterManager.If(filterRange.bDb());
					
					sheet.c(filterManager);
				}
			}
		}
	}
	
	/**
	 * Each filter child adds a text condition with its val to the last entry, and only when that
	 * entry reports bzM() equal to 2, which is the aa.b that parseFilters appended last.
	 */
	private void parseFilterValue(Attributes attrs)
	{
		try
		{
			if (currentFilterColumn == null || sheet == null || currentFilterColumn._filters == null)
				return;
			
			aa fMgr = sheet.getFilterManager();
			if (fMgr == null)
				return;
			
			int filterCount = currentFilterColumn._filters.size();
			if (filterCount <= 0)
				return;
			
			aa.d f = currentFilterColumn._filters.get(filterCount - 1);
			if (f == null || f.bzM() != 2)
				return;
			
			int val = attrs.getIndex("val");
			if (-1 == val) return;
			
			String sval = attrs.getValue(val);
			if (sval == null) return;
			
			aa.c cf = new aa.c();
			cf.lN(getFilterIndex(fMgr));
			cf.an(0.0);
			cf.By(2);
			cf.setType(6);
			cf.rU(sval);
			
			((aa.b)f).c(cf);
		}
		catch (Throwable ex)
		{}
	}
	
	/**
	 * Adds the column offset to fMgr.bQI(); example: bQI() of 3 and colId 2 give 5.
	 * currentFilterColumn must be non-null, and every caller checks it first.
	 */
	private int getFilterIndex(aa fMgr)
	{
		return fMgr.bQI() + currentFilterColumn._col;
	}

	/**
	 * The sqref value is split on spaces by CfRuleParser.addSplitTokens; a missing sqref adds
	 * nothing.
	 */
	private void parseConditionalFormatting(Attributes attrs)
	{
		try
		{
			int sqr = attrs.getIndex("sqref");
			if (sqr != -1)
			{
				String sqref = attrs.getValue(sqr);
				CfRuleParser.addSplitTokens(sheet.bSl(), workbook, sqref, ' ');
			}
		}
		catch (Throwable ex)
		{}
	}
	
	/**
	 * type and priority are required: an unknown type (parseRuleType gives -1), a missing priority
	 * or one that isn't a number stops here before any rule is added. priority is truncated, so
	 * "2.9" gives 2, and dxfId is -1 when missing or unparsable. The optional attributes are
	 * passed only after cfReg.a has been called.
	 */
	protected void parseCfRuleAttributes(Attributes attrs)
	{
		try
		{
			int type = attrs.getIndex("type");
			if (type == -1)
				return;
			int t = CfRuleParser.parseRuleType(attrs.getValue(type));
			if (t == -1)
				return;
			
			int priority = attrs.getIndex("priority");
			if (priority == -1)
				return;
			String sPriority = attrs.getValue(priority);
			float fPriority;
			try
			{
				fPriority = Float.parseFloat(sPriority);
			}
			catch (Throwable ex)
			{
				return;
			}

			int rPriority;
			rPriority = (int)fPriority;			

			int dxf = attrs.getIndex("dxfId");
			int dxfId;
			if ( -1 != dxf )
			{
				String strtemp = attrs.getValue(dxf);
				dxfId = -1;
				try
				{
					dxfId = (int)Float.parseFloat(strtemp);
				}
				catch(Throwable ex) {}
			}
			else
				dxfId = -1;

			d cfReg = sheet.bSl();
			cfReg.a(t, rPriority, dxfId, workbook);
			
			int above = attrs.getIndex("aboveAverage");
			// aboveAverage falls back to true when its text can't be read; percent, bottom and
			// equalAverage fall back to false.
			if (above != -1)
				cfReg.iG(parseBoolean(attrs.getValue(above), true));
			
			int percent = attrs.getIndex("percent");
			if (percent != -1)
				cfReg.iF(parseBoolean(attrs.getValue(percent), false));
			
			int bottom = attrs.getIndex("bottom");
			if (bottom != -1)
				cfReg.iE(parseBoolean(attrs.getValue(bottom), false));
			
			int operator = attrs.getIndex("operator");
			if (operator != -1)
			{
				int op = CfRuleParser.parseOperator(attrs.getValue(operator));
				if (op != -1)
					cfReg.JQ(op);
			}
			
			int text = attrs.getIndex("text");
			if (text != -1)
				cfReg.rG(attrs.getValue(text));
			
			int timePeriod = attrs.getIndex("timePeriod");
			if (timePeriod != -1)
			{
				int tperiod = CfRuleParser.parseTimePeriod(attrs.getValue(timePeriod));
				if (tperiod != -1)
					cfReg.JR(tperiod);			
			}
			
			int rank = attrs.getIndex("rank");
			if (rank != -1)
			{
				String sRank = attrs.getValue(rank);
				try
				{
					final int vl = (int)Float.parseFloat(sRank);
					cfReg.JT(vl);				
				}
				catch(Throwable ex) {}
			}
			
			int stdDev = attrs.getIndex("stdDev");
			if (stdDev != -1)
			{
				String sStdDev = attrs.getValue(stdDev);
				try
				{
					final int vl = (int)Float.parseFloat(sStdDev);
					cfReg.JU(vl);				
				}
				catch(Throwable ex) {}
			}
			
			int eqAverage = attrs.getIndex("equalAverage");
			if (eqAverage != -1)
				cfReg.iH(parseBoolean(attrs.getValue(eqAverage), false));			
		}
		catch (Throwable ex)
		{}
	}
	
	/**
	 * Counts formula children of the current cfRule; endCfRuleChild stores the first through k and
	 * the second through l and drops any further ones.
	 */
	protected int formulaRuleCount = 0;
	
	/**
	 * The counter is reset for each cfRule so every rule starts again at its first formula.
	 */
	protected boolean parseCfRule(String uri, String localName, Attributes attributes)
	{
		if (localName.compareTo("cfRule") == 0)
		{
			parseState = 19;
			formulaRuleCount = 0;
			parseCfRuleAttributes(attributes);			
		}

		return true;
	}
	
	/**
	 * Closing conditionalFormatting calls bOe, paired with the bOd call when the element started.
	 */
	protected boolean endConditionalFormatting(String uri, String localName)
	{
		if (localName.compareTo("conditionalFormatting") == 0)
		{
			parseState = 2;
			sheet.bSl().bOe();
		}

		return true;
	}
	
	/**
	 * formula turns text collection on; dataBar and colorScale open their own states for color and
	 * cfvo children.
	 */
	protected boolean parseCfRuleChild(String uri, String localName, Attributes attributes)
	{
		if (localName.compareTo("formula") == 0)
		{
			collectingText = true;
			formulaRuleCount++;	
		}	
		else if (localName.compareTo("dataBar") == 0)
			parseState = 20;
		else if (localName.compareTo("colorScale") == 0)
		{		
			parseState = 21;
			// One ColorScaleData is kept across rules and cleared at each new colorScale so values
			// from an earlier rule can't mix in.
			if (colorScales == null)
				colorScales = new ColorScaleData();
			else
				colorScales.clear();
		}

		return true;
	}
	
	/**
	 * Closing cfRule calls bOg and returns to state 18. Closing formula parses the collected text,
	 * stores it as the rule's first or second formula and clears the buffer so the next formula
	 * starts empty.
	 */
	protected boolean endCfRuleChild(String uri, String localName)
	{
		if (localName.compareTo("cfRule") == 0)
		{
			parseState = 18;
			sheet.bSl().bOg();
		}
		else if (localName.compareTo("formula") == 0)
		{
			d cfReg = sheet.bSl();
			org.apache.poi.hssf.record.formula.at[] formulae;
			// When bOk() is 9, the formula is parsed with f.b and then shifted using the top row
			// and left column of bOl(), or 0 and 0 when that range is null; every other rule type
			// goes through f.c with -1, -1.
			if (cfReg.bOk() == 9)
			{
				formulae = org.apache.poi.hssf.a.f.b(textBuffer, workbook, _sheetIndex);
				b range = cfReg.bOl();
				int topRow = 0;
				int leftColumn = 0;
				if(range != null)
				{
					topRow = range.bDa();
					leftColumn = range.bCd();
				}
				org.apache.poi.hssf.usermodel.e.c(formulae, topRow, leftColumn);
			}
			else
				formulae = org.apache.poi.hssf.a.f.c(textBuffer, workbook, _sheetIndex, -1, -1);
			switch (formulaRuleCount)
			{
			case 1: cfReg.k(formulae); workbook.jb(true); break;
			case 2: cfReg.l(formulae); workbook.jb(true); break;
			default: break;
			}			
			resetText();
			collectingText = false;
		}

		return true;
	}
	
	/**
	 * Each color inside a dataBar is read and passed to JS; a color that fails to read falls back
	 * to the fixed value below.
	 */
	protected boolean parseCfColor(String uri, String localName, Attributes attributes)
	{
		if (localName.compareTo("color") == 0)
		{
			int col = 0xff00ff00; // fill color used when the color can't be read
			try
			{
				col = styles.readColorValue(attributes);
			}
			catch (Throwable ex)
			{}						
			sheet.bSl().JS(col);
		}
		
		return true;
	}
	
	protected boolean endDataBar(String uri, String localName)
	{
		if (localName.compareTo("dataBar") == 0)
			parseState = 19;
		
		return true;
	}
	
	// color scale parsing support methods
	static class ColorScaleData
	{
		static class IntList								// auxiliary class for holding integers in a growing container		
		{ 
			int[] items;
			int size;
			
			IntList()
			{
				items = new int[100];
				size = 0;
			}
			
			void add(int val)
			{
				// Starts with 100 slots and grows by half when full: 100, 150, 225.
				if (size == items.length)
				{
					int[] newItems = new int[(items.length * 3) >> 1];
					System.arraycopy(items, 0, newItems, 0, items.length);
					items = newItems;
				}
				items[size++] = val;
			}
			
			/**
			 * Keeps the array and only resets the count, so the slots are reused.
			 */
			void clear()
			{
				size = 0;
			}
		}
		IntList colors;
		IntList values;
		
		ColorScaleData()
		{
			colors = null;
			values = null;
		}
		
		/**
		 * Each list is created on its first value, so a colorScale without colors leaves colors
		 * null.
		 */
		void addColor(int col)
		{
			if (colors == null)
				colors = new IntList();
			colors.add(col);
		}
		
		void addCfvo(int val)
		{
			if (values == null)
				values = new IntList();
			values.add(val);
		}
		
		void clear()
		{
			if (colors != null)
				colors.clear();
			if (values != null)
				values.clear();
		}
	}
	
	protected ColorScaleData colorScales = null;
	
	/**
	 * Needs a type attribute; val may be absent and is then passed as null. colorScales is always
	 * set here, since this only runs in state 21, which parseCfRuleChild enters after creating or
	 * clearing it.
	 */
	private void parseColorScaleValue(Attributes attributes)
	{
		int typeIdx = attributes.getIndex("type");
		if (typeIdx != -1)
		{
			String sType = attributes.getValue(typeIdx);
			int valIdx = attributes.getIndex("val");
			String sVal = null;
			if (valIdx != -1)
				sVal = attributes.getValue(valIdx);
			
			int cfvo = CfRuleParser.parseCfvoValue(sType, sVal);		
			colorScales.addCfvo(cfvo);
		}
	}

	/**
	 * Reads the tablePart relationship id; a missing one records nothing and errors are ignored.
	 */
	private void parseTablePartId(Attributes attributes)
	{
		try
		{
			int relId = attributes.getIndex("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
			if (-1 != relId)
				addTableRelId(attributes.getValue(relId));
		}
		catch (Throwable ex)
		{}
	}
	
	/**
	 * A color that fails to read is skipped and doesn't add an entry.
	 */
	protected boolean parseColorScaleEntry(String uri, String localName, Attributes attributes)
	{
		if (localName.compareTo("color") == 0)
		{			
			try
			{
				int col = styles.readColorValue(attributes);
				colorScales.addColor(col);
			}
			catch (Throwable ex)
			{}			
		}
		else if (localName.compareTo("cfvo") == 0)
			parseColorScaleValue(attributes);
		
		return true;
	}
	
	// table parsing support methods
	protected boolean parseTablePart(String uri, String localName, Attributes attributes)
	{				
		try
		{
			if (localName.compareTo("tablePart") == 0)
				parseTablePartId(attributes);
		}
		catch (Throwable ex)
		{
			parseState = 2;
		}
		
		return true;
	}
	
	/**
	 * Pairs colors and values by position up to the shorter list, and needs at least two pairs.
	 * Example: 3 colors and 2 cfvo values give two gh calls; one of each gives none.
	 */
	private void applyColorScale()
	{
		if (colorScales.colors == null || colorScales.values == null)
			return;
		
		int cCount = colorScales.colors.size;
		int vCount = colorScales.values.size;
		
		if (cCount < vCount)
			vCount = cCount;
		if (vCount < 2)
			return;
		d cfReg = sheet.bSl();
		for (int i = 0; i < vCount; ++i)		
			cfReg.gh(colorScales.colors.items[i], colorScales.values.items[i]);
	}
	
	/**
	 * The pairs are applied once the whole colorScale has been read, then the state returns to the
	 * cfRule.
	 */
	protected boolean endColorScale(String uri, String localName)
	{
		if (localName.compareTo("colorScale") == 0)
		{
			parseState = 19;
			applyColorScale();
		}
		
		return true;
	}

	protected boolean endTableParts(String uri, String localName)
	{
		if (localName.compareTo("tableParts") == 0)
			parseState = 2;
			
		return true;
	}
	
	/**
	 * Zero when no tablePart id has been read.
	 */
	protected int getTableRelCount()			{ return tableRelIds == null ? 0 : tableRelIds.size(); }
	protected String getTableRelId(int idx)
	{
		try
		{
			// Out-of-range indexes and a missing list give null.
			return tableRelIds == null ? null : (idx < 0 ? null : (idx >= tableRelIds.size() ? null : tableRelIds.get(idx)));
		}
		catch (Throwable ex)
		{}
		return null;
	}
	
	/**
	 * Calls bOG on every cell recorded by flushCellText; a failure on one cell is ignored and the
	 * loop goes on. The list is not cleared, so calling this again repeats the calls.
	 */
	protected void finishExternalRefs()
	{
		if (externalRefCells == null)
			return;
		
		try
		{
			int size = externalRefCells.size();
			if (size <= 0)
				return;
			int i;
			for (i = 0; i < size; ++i)
			{
				j cell = externalRefCells.get(i);
				if (cell != null)
				{
					try
					{
						cell.bOG();
					}
					catch (Throwable ex)
					{}
				}
			}
		}
		catch (Throwable ex)
		{}
	}
}
