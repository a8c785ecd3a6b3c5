package com.fenlerel.office.excel.tableView;

import java.io.Serializable;

import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

/**
 * Inclusive, zero-based cell rectangle (rows top..bottom, columns left..right). Integer.MAX_VALUE
 * as right or bottom marks a whole-row or whole-column span, and selRow/selCol hold the active
 * cell.
 */
public class Selection
	implements Serializable, Cloneable
{

	private static final long serialVersionUID = -3390603743901287796L;
	
	public
	Selection() {
	}
	
	public int left, top,
	   bottom, right;
	public int selCol, selRow;
	public boolean bRowSelected;
	public boolean bColSelected;
	
	public Object
	clone()
	{
		return cloneSelection();
	}

	public int _sheetIndex = -1;
	private String _sheetName = null;

	public void
	select(int row, int column)
	{
		if (row == -1) {
			if (column == -1)
				selectAll();
			else
				selectColumn(column);
		} else if (column == -1)
			selectRow(row);
		else {
			top = bottom = row;
			left = right = column;		
			bColSelected = bRowSelected = false;
		}
		
		// The raw arguments are stored even when -1, overriding the 0 set by selectRow or
		// selectColumn.
		selCol = column;
		selRow = row;
	}
	
	public void
	setRange(int t, int l, int b, int r, int row, int col)
	{
		selCol = col;
		selRow = row;
		left = l;
		top = t;
		right = r;
		bottom = b;
		
		// -1 at either end opens that whole axis, and the flags are then derived. So setRange(-1,
		// 2, -1, 4, 0, 2) yields rows 0..MAX_VALUE with bColSelected true.
		if (left == -1 || right == -1)
		{
			left = 0; right = Integer.MAX_VALUE;
		}
		
		if (top == -1 || bottom == -1)
		{
			top = 0; bottom = Integer.MAX_VALUE;
		}
		
		bRowSelected = spansAllColumns();
		bColSelected = spansAllRows();
	}
	
	public void
	copyFrom(Selection other)
	{
		top = other.top;
		bottom = other.bottom;
		left = other.left;
		right = other.right;
		
		selRow = other.selRow;
		selCol = other.selCol;
		
		bRowSelected = other.bRowSelected;
		bColSelected = other.bColSelected;
		
		_sheetIndex = other._sheetIndex;
		_sheetName = other._sheetName;
	}
	
	public void
	selectRow(int row)
	{
		bRowSelected = true;
		bColSelected = false;
		top = bottom = row;
		left = 0;
		right = Integer.MAX_VALUE;
		
		selRow = row;
		selCol = 0;
	}
	
	public boolean
	spansAllColumns()
	{
		return left == 0 && right >= Integer.MAX_VALUE;
	}
	
	public boolean
	spansAllRows()
	{
		return top == 0 && bottom >= Integer.MAX_VALUE;
	}
	
	public void
	selectColumn(int column)
	{
		bRowSelected = false;
		bColSelected = true;
		left = right = column;
		top = 0;
		bottom = Integer.MAX_VALUE;
		
		selRow = 0;
		selCol = column;
	}
	
	public void
	selectAll()
	{
		bRowSelected = true;
		bColSelected = true;
		left = 0;
		right = Integer.MAX_VALUE;
		top = 0;
		bottom = Integer.MAX_VALUE;
		
		selRow = 0;
		selCol = 0;
	}
	
	public boolean
	containsRow(int row)
	{
		return row <= bottom && row >= top;
	}
	
	public boolean
	containsColumn(int column)
	{
		return column >= left && column <= right;
	}
	
	public boolean intersects(CellRange bounds)
	{
		// A whole-column selection covers every row, and a whole-row one every column, so that
		// axis is not compared.
		return bounds != null 
				&& (bColSelected || (bounds.firstRow <= bottom && bounds.lastRow >= top))
				&& (bRowSelected || (bounds.firstColumn <= right && bounds.lastColumn >= left));
	}
	
	public void extend(int t, int l, int b, int r)
	{
		// Only grows the rectangle; the assert checks the flags only when assertions are enabled.
		assert !bRowSelected && !bColSelected;
		
		if (t < top)
			top = t;
		if (l < left)
			left = l;
		if (b > bottom)
			bottom = b;
		if (r > right)
			right = r;
	}
	
	public Selection cloneSelection()
	{
		Selection c = null;
		try {
			// Shallow copy; every field is a primitive or a String.
			c = (Selection)super.clone();
		} catch (CloneNotSupportedException e) {}
		return c;
	}
	
	public boolean isSingleCell()
	{
		return left == right && top == bottom;
	}
	
	public String
	toString(String sheetName)
	{
		String result = "";
		
		try {
			StringBuilder bb = new StringBuilder();
			
			if (sheetName != null)
			{
				// setup string for sheet name
				bb.append('\'');
				bb.append(sheetName);
				bb.append('\'');
				bb.append('!');
			}

			if (bRowSelected) {
				// setup string for one or more rows
				int t = top + 1, b = bottom + 1;
				if (bColSelected)
				{
					t = 1;
					// A whole-sheet selection prints as row numbers "1:N", with N equal to
					// am.bRY() + 1.
					b = am.bRY() + 1;
				}
				
				result = bb.append(t).append(':').append(b).toString();
			} else if (bColSelected) {
				// setup string for one or more columns
				String  l = d.getColumnName(left);
				String  r = d.getColumnName(right); 
				result = bb.append(l).append(':').append(r).toString();
			} else if (isSingleCell()) {
				// Setup string for one selected cell. 
				// Example: "E3"
				String columnID = d.getColumnName(left);
				result = bb.append(columnID).append(top+1).toString();
			}
			else {
				// setup a range of cells
				// Example: "E3:H28"
				String ltc = d.getColumnName(left);
				String rtc = d.getColumnName(right);
				result = bb.append(ltc).append(top+1).append(':').append(rtc).append(bottom+1).toString();
			}
		} catch (Throwable t) {}
		
		
		return result;
	}
	
	@Override
	public String
	toString()
	{
		// The sheet name is printed only once a non-negative sheet index has been set.
		if (_sheetIndex < 0)
			return toString(null);
		
		return toString(_sheetName);
	}
	
	public void
	setSheet(int index, String name)
	{
		_sheetIndex = index;
		_sheetName  = name;
	}
	
	public int
	getSheetIndex()
	{
		return _sheetIndex;
	}
	
	// a quick and dirty Ranges parser that's quite permissive 
	public static class
	SelectionParser
	{
		private static int
		skipWhitespace(String s, int ps)
		{
			final int e = s.length();
			
			for (; ps < e && Character.isWhitespace(s.charAt(ps)); ++ps);
			
			return ps;
		}
		
		private static boolean
		isValidSheetChar(char ch)
		{
			switch (ch) {
				
			case '[':
			case ']':
			case '*':
			case '?':
			case '/':
			case ':':
			case '\\':
				return false;
			}

			return true;
		}
		
		private static String
		parseUnquotedName(String s, int ps, int pe)
		{
			int p = ps;
		
			for (; p < pe; ++p) {
				
				char ch = s.charAt(p);
				
				if ((ch == '\'') || 
					(Character.isWhitespace(ch)) ||
					!isValidSheetChar(ch))
					return null;
			}
			
			String name = s.substring(ps, pe);
			return name;
		}
		
		private static String
		parseQuotedName(String s, int ps, int pe)
		{			
			StringBuilder	result = null;
			int				wpos   = ps;
			
			for (int p = ps; p < pe;)
				switch (s.charAt(p)) {
					
				case '\'':
					// A quote inside a quoted name must be doubled. The first is kept and the
					// second skipped, so it''s becomes it's, and a lone quote fails the parse. The
					// builder is created only once such an escape appears.
					if (++p == pe ||
						s.charAt(p) != '\'')
						return null;
					if (result == null)
						result = new StringBuilder(pe - ps);
					result.append(s, wpos, p);
					wpos = ++p;
					break;
					
				default:
					if (!isValidSheetChar(s.charAt(p)))
						return null;
					++p;
				}

			if (result != null) {
				if (wpos < pe)
					result.append(s, wpos, pe);
				return result.toString();
			}
			else
				return s.substring(ps, pe);
		}
		
		private static int
		columnLetterValue(char ch)
		{
			if ('A' <= ch && ch <= 'Z') 
				return ch - 'A' + 1;
			else if ('a' <= ch && ch <= 'z') 
				return ch - 'a' + 1;
			else
				return -1;
		}
		
		// parse a axis range for one of the axes, i.e. "K" out of the "K5" position descriptor
		private static int
		parseColumnRange(String s, int ps, int pe, Selection selection, boolean bMin)
		{
			int   column = 0;
			int   p      = ps;
			
			if (s.charAt(ps) == '$') 
				// unneccessary absolute anchoring
				++p;
			
			int	  e = s.length();
			
			for (; p < e; ++p) {
				
				int v = columnLetterValue(s.charAt(p));
				if (v == -1)
					break;
				
				// Letters form a base-26 number with A=1..Z=26, so AA is 27 and becomes index 26
				// after the decrement. Values above 256 are rejected, making IV (index 255) the
				// last accepted column.
				column = column*26 + v;
				if (column < 0 || 256 < column)
					// out of range
					return -1;
			}
			
			// No letters leaves 0, which becomes -1 and tells parseAxisRange to try a row instead.
			--column;
			if (column < 0)
				return -1;
			
			if (bMin) {
				// Each bound can be set only once, so a second value for the same end fails the
				// parse.
				if (selection.left >= 0)
					return -1;
				selection.left = column;
			}
			else {
				if (selection.right >= 0)
					return -1;
				selection.right = column;
			}
				
			return p;
		}
		
		private static int
		parseRowRange(String s, int ps, int pe, Selection selection, boolean bMin)
		{
			int   row = 0;
			int   p   = ps;
			
			if (s.charAt(ps) == '$') 
				// unneccessary absolute anchoring
				++p;
			
			int	  e = s.length();
			for (; p < e; ++p) {
				
				char cc = s.charAt(p);
				if (!Character.isDigit(cc))
					break;
				
				row = row*10 + Character.getNumericValue(cc);
				// Integer overflow wraps negative and is rejected; "1" gives row 0.
				if (row < 0)
					// out of range
					return -1;
			}
			
			--row;
			if (row < 0)
				return -1;
			
			if (bMin) {
				if (selection.top >= 0)
					return -1;
				selection.top = row;
			}
			else {
				if (selection.bottom >= 0)
					return -1;
				selection.bottom = row;
			}
				
			return p;
		}
		
		/*
		 * Parse either:
		 * 	<column>[<row> //row may be omitted for whole-column ranges
		 * or
		 * 	<row>		  //col may be omitted for whole-row ranges
		 */
		private static boolean
		parseAxisRange(String s, int ps, int pe, Selection selection, boolean bMin)
		{
			boolean bResult = false;
			
			int    p = parseColumnRange(s, ps, pe, selection, bMin);
			
			if (p < 0) {
				
				// The string does not start with a column descriptor, maybe it starts with a row descriptor
				
				p = parseRowRange(s, ps, pe, selection, bMin);
				
				if (p >= 0 && skipWhitespace(s, p) == pe) {
					
					// This is a whole-row expression
					
					selection.left = 0;
					selection.right = Integer.MAX_VALUE;
					
					bResult = true;
				}
			}
			else {
				// The range starts with a column descriptor
				// Check if the row descriptor is omitted
				
				p = skipWhitespace(s, p);
				if (p >= pe) {
					
					// This is a whole-column expression
					
					selection.top = 0;
					selection.bottom = Integer.MAX_VALUE;
					
					bResult = true;
				}
				else {
					
					// We have a row descriptor.
					
					p = parseRowRange(s, p, pe, selection, bMin);
					
					if (p >= 0 && skipWhitespace(s, p) == pe) {
						
						// both column and row were given
						
						bResult = true;
					}
				}	// of else-clause for whole-column range references
			}	// of else-clause for non-whole_row range references
				
			return bResult;
		}
		
		static public Selection
		parse(String s, at sheet)
		{
			if (s == null)
				return null;
			
			Selection result = null;
			
			try {
				
				int    pe    = s.length();
				int    seps  = skipWhitespace(s, 0);
				String sheetName = null;
				int sheetIdx = -1;
				
				// Fewer than two characters after leading whitespace is rejected, so a
				// single-character reference such as "5" never parses.
				if (pe - seps < 2)
					// too short to be a valid reference
					return null;
				
				if (s.charAt(seps) == '[')
					// references starting with a bracket are not supported
					return null;
				
				int  ep = s.indexOf('!', seps);
				if (ep >= 0) {
					
					// Sheet-qualified reference
					
					// Parse out the sheet name
					
					if (s.charAt(seps) != '\'')
						sheetName = parseUnquotedName(s, seps, ep);
					else {
						// if sheet name is quoted, remove quotations (if any)

						int ss = seps + 1;
						int se = ep - 1;
						
						// The quoted name must end with a quote directly before '!'; otherwise
						// sheetName stays null and the range is parsed without a sheet.
						if (ss < se 
							&& s.charAt(se) == '\'') {
							sheetName = parseQuotedName(s, ss, se);
						}
					}

					if (sheet != null && sheetName != null) {
						// determine sheet index
						sheetIdx = sheet.qW(sheetName);
					}
					
					// Skip to the range spec
					
					ep = skipWhitespace(s, ep + 1);
					if (ep >= pe)
						return null;
				}
				else {
					
					// Sheet-unqualified reference
					
					ep = seps;
				}

				result = new Selection();
				// -1 marks each bound as unset, and the once-only checks in parseColumnRange and
				// parseRowRange depend on it.
				result.bottom = result.left = result.right = result.top = -1;
				
				int sep = s.indexOf(':', ep);
				if (sep >= 0) {
					
					// this is a range
					
					if (!parseAxisRange(s, ep, sep, result, true))
						return null;
					
					ep = skipWhitespace(s, sep + 1);
					if (ep >= pe)
						return null;
					
					if (!parseAxisRange(s, ep, pe, result, false))
						return null;
					
					// Reversed endpoints such as B5:A1 are normalised so top <= bottom and left <=
					// right.
					if (result.top > result.bottom) {
						// swap
						int ti = result.top;
						result.top = result.bottom;
						result.bottom = ti;
					}
					
					if (result.left > result.right) {
						// swap
						int ti = result.left;
						result.left = result.right;
						result.right = ti;
					}


					result.setRange(result.top, result.left, result.bottom, result.right, 
							result.top, result.left);
					
					result.setSheet(sheetIdx, sheetName);

				}
				else {
					
					if (!parseAxisRange(s, ep, pe, result, true))
						return null;
					
					// A single reference must be one cell; whole-row or whole-column forms set
					// bottom or right and are rejected here.
					if (result.bottom >= 0)
						return null;
					
					if (result.right >= 0)
						return null;
					
					result.setRange(result.top, result.left, result.top, result.left, 
							result.top, result.left);
					
					result.setSheet(sheetIdx, sheetName);
				}
				
			} catch (Throwable t) {
				// Any exception while parsing yields null instead of propagating.
				result = null;
			}
			
			return result;
		}
	}
	
}
