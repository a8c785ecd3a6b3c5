/*
 * Keeps an indexed set of range selections, each with a fill and a text colour, plus a current
 * index and a default selection that stands in wherever the current slot is invalid or null. Both
 * add methods append to all three lists at once, so one index addresses a selection and its
 * colours. References are parsed as A1-style text with an optional sheet prefix, and they must
 * name the workbook's current sheet. parseState is shared by every parse, so consumeSheetPrefix
 * and parseSelection read and advance the same _index and akG.
 */
package com.fenlerel.office.excel.tableView;

import java.util.ArrayList;

import org.apache.poi.hssf.record.formula.c.dd;
import org.apache.poi.hssf.usermodel.an;

public class SelectionManager
{
	// private data members
	private int currentIndex;
	private ArrayList<Selection> selections;
	private ArrayList<Integer> fillColors;
	private ArrayList<Integer> textColors;
	private dd.b parseState;
	private an _workbook;
	private Selection defaultSelection;

	
	// private helpers
	private boolean consumeSheetPrefix(String ref)
	{
		// Returns false to reject the reference. On success it leaves _index after the '!' and akG
		// at the sheet index.
		if (parseState._index >= ref.length())
		{
			// nothing after sheet prefix
			return false;
		}

		// Takes the first '!' at or after the current position, so an unquoted sheet name ends
		// there.
		int ei = ref.indexOf('!', parseState._index);
		if (ei == -1)
		{
			// no sheet prefix
			return true;
		}

		if (ei == parseState._index)
		{
			// empty prefix => no sheet specified
			return false;
		}

		String sheetName;
		if (ref.charAt(parseState._index) != '\'')
		{
			sheetName = dd.h(ref, parseState._index, ei);
		}
		else
		{
			// check trailing '
			int si = parseState._index + 1;
			// For 'Sales'!A1, si is 1 and ei is 7, and the quote at 6 closes the name. A bare ''!
			// is rejected by si >= ei - 1.
			if (si >= ei - 1 || ref.charAt(ei - 1) != '\'')
			{
				return false;
			}
			sheetName = dd.i(ref, si, ei - 1);
		}

		if (sheetName == null)
		{
			// a sheet name is required
			return false;
		}

		if (_workbook == null)
		{
			// With no workbook there is no name lookup and the sheet is taken as 0.
			parseState._index = ei + 1;
			parseState.akG = 0;
			return true;
		}

		int sheetIndex = _workbook.mc(sheetName);
		if (sheetIndex == -1)
		{
			return false;
		}

		parseState._index = ei + 1;
		parseState.akG = sheetIndex;
		return true;
	}
	
	// calculate a color modified by a shade
	private static int adjustColor(int color, int shade, int alpha)
	{
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;

		if (shade > r)
			shade = r;
		if (shade > g)
			shade = g;
		if (shade > b)
			shade = b;

		r -= shade;
		g -= shade;
		b -= shade;

		return b | (r << 16) | (g << 8) | alpha;
	}
	
	// public interface
	public SelectionManager ()
	{
		currentIndex = -1;
		selections = new ArrayList<Selection>();
		fillColors = new ArrayList<Integer>();
		textColors = new ArrayList<Integer>();
        parseState = new dd.b(0);
        _workbook = null;
        
        // default selection
        defaultSelection = new Selection();
	}

	/**
	 * Fills a null current slot with a copy of the default selection, so later edits change that
	 * slot and leave the shared default unchanged.
	 */
	public void ensureSelection ()
	{
		if (currentIndex < 0 || currentIndex >= selections.size())
			return;
		
		// we can have null Selections in our arsenal
		Selection s = selections.get(currentIndex);
		if (s != null) return;
		
		// make a copy of the default selection
		Selection sc = new Selection();
		sc.copyFrom(defaultSelection);
		
		// and keep it
		selections.set(currentIndex, sc); 
	}
	
	public int getCurrentIndex() { return currentIndex; }
	
	/**
	 * Falls back to defaultSelection for a negative, out-of-range or null slot, so callers never
	 * get null.
	 */
	public Selection getCurrentSelection()
	{
		if (currentIndex < 0)
			return defaultSelection;
		if (currentIndex >= selections.size())
			return defaultSelection;
		Selection s = selections.get(currentIndex);
		if (s == null)
			return defaultSelection;
		return s;
	}
	
	public int getCurrentFillColor()
	{
		// Bounds are checked against fillColors, which every add keeps the same length as
		// selections.
		if (currentIndex < 0 || currentIndex >= fillColors.size())
			return 0;
		
		int color = fillColors.get(currentIndex);
		// Fill uses alpha 0x99 and text uses 0xaa, both after the same shade of 0x0f.
		color = adjustColor(color, 0x0f, 0x99000000);
		return color;
	}

	public int getCurrentTextColor()
	{
		if (currentIndex < 0 || currentIndex >= textColors.size())
			return 0;
		
		int color = textColors.get(currentIndex);
		color = adjustColor(color, 0x0f, 0xaa000000);
		return color;
	}
	
	public boolean hasCurrentSelection()
	{
		return currentIndex >= 0 && currentIndex < selections.size();
	}
	
	public int addEmptySelection (int fillColor, int textColor)
	{
		int i;
		try {
			i = selections.size(); 
			// A null slot reads as the default selection until ensureSelection replaces it.
			selections.add(null);
			fillColors.add(fillColor);
			textColors.add(textColor);
		}
		catch (Throwable ex) {
			i = -1;
		}
		
		return i;
	}
	
	/**
	 * Clears all slots and parse state and collapses the default to one cell at sel's top-left,
	 * with negative coordinates clamped to 0. The workbook set by setWorkbook is kept.
	 */
	public void reset(Selection sel)
	{
		currentIndex = -1;
		selections.clear();
		fillColors.clear();
		textColors.clear();
		parseState.clear();
		if (sel == null)
			defaultSelection.selectCell(0, 0);
		else
		{
			int row = sel.top >= 0 ? sel.top : 0;
			int col = sel.left >= 0 ? sel.left : 0;
			defaultSelection.selectCell(row, col);
		}
	}

	public void setWorkbook(an book)
	{
		_workbook = book;
	}
	
	// also registers
	public int addSelectionFromReference(String ref, int fillColor, int textColor)
	{
		int i = -1;
		try {
			// parseSelection returns null instead of throwing, so a reference that does not parse
			// is still added as a null slot with its colours.
			Selection s = parseSelection(ref);
			i = selections.size(); 
			selections.add(s);
			fillColors.add(fillColor);
			textColors.add(textColor);
		}
		catch (Throwable ex) {
			i = -1;
		}
		
		return i;
	}

    Selection parseSelection(String ref)
    {
        if (ref == null)
            return null;
        try {

        // try using standalone state variable
        parseState._index = dd.H(ref, 0);
        int totalLen = ref.length();
        // Rejects references with fewer than two characters from the current _index onward.
        if (totalLen - parseState._index < 2)
            return null;

        // external references are not supported
        if (ref.charAt(parseState._index) == '[')
        {
            return null;
        }

        // With no workbook the current sheet is 0, matching what consumeSheetPrefix sets, so any
        // sheet prefix passes the check below.
        int currentSheet = _workbook == null ? 0 : _workbook.DI();
        parseState.akG = currentSheet;

        if (!consumeSheetPrefix(ref))
            return null;
        if (parseState.akG != currentSheet)
            return null;        // must be on current sheet

        // parse reference
        // skip whitespace
        parseState._index = dd.H(ref, parseState._index);

        // do full parse of A1 notation
        int startRow, startCol, endRow, endCol;
        // Three outcomes follow. When dd.e succeeds and ':' plus a second dd.e follow, the range
        // spans columns 0 to Integer.MAX_VALUE. When dd.e and then dd.b succeed, the result is one
        // cell or a two-corner range. When dd.e fails, dd.b must succeed twice around ':', and the
        // range spans rows 0 to Integer.MAX_VALUE. Each bound is the value left in akG minus one.
        if (dd.e(ref, parseState))
        {
            startRow = parseState.akG - 1;
            startCol = 0;

            parseState._index = dd.H(ref, parseState._index);
            if (parseState._index >= totalLen)
                return null;
            if (ref.charAt(parseState._index) == ':')
            {
                parseState._index = dd.H(ref, parseState._index + 1);
                if (!dd.e(ref, parseState))
                    return null;

                endRow = parseState.akG - 1;
                endCol = Integer.MAX_VALUE;
            }
            else
            {
                if (!dd.b(ref, parseState))
                    return null;

                startCol = parseState.akG - 1;

                parseState._index = dd.H(ref, parseState._index);
                if (parseState._index < totalLen)
                {
                    if (ref.charAt(parseState._index) != ':')
                        return null;
                    parseState._index = dd.H(ref, parseState._index + 1);

                    if (!dd.e(ref, parseState))
                        return null;

                    endRow = parseState.akG - 1;

                    parseState._index = dd.H(ref, parseState._index);
                    if (!dd.b(ref, parseState))
                        return null;

                    endCol = parseState.akG - 1;
                }
                else
                {
                    // a single cell
                    endRow = startRow;
                    endCol = startCol;
                }
            }
        }
        else
        {
            if (!dd.b(ref, parseState))
                return null;

            startCol = parseState.akG - 1;
            startRow = 0;

            parseState._index = dd.H(ref, parseState._index);
            if (parseState._index >= totalLen)
                return null;
            if (ref.charAt(parseState._index) != ':')
                return null;
            parseState._index = dd.H(ref, parseState._index + 1);

            if (!dd.b(ref, parseState))
                return null;

            endCol = parseState.akG - 1;
            endRow = Integer.MAX_VALUE;
        }

        parseState._index = dd.H(ref, parseState._index);
        // Anything left after the parsed range makes the whole reference invalid.
        if (parseState._index != totalLen)
            return null;

        Selection s = new Selection();
        // The start corner is passed again as the last pair of arguments.
        s.setRange(startCol, startRow, endCol, endRow, startCol, startRow);

		return s;
        } catch (Throwable ex) {
        }
        return null;
    }
	
	/**
	 * No bounds check; an out-of-range index makes the current getters fall back to defaults.
	 */
	public void setCurrentIndex (int newIndex)
	{
		currentIndex = newIndex;
	}
	
	public Selection getSelection(int index)
	{
		if (index < 0 || index >= selections.size())
			return null;
		
		return selections.get(index);
	}
	
	public int getFillColor(int index)
	{
		if (index < 0 || index >= fillColors.size())
			return 0;
		
		return fillColors.get(index);
	}
	
	/**
	 * Returns true for any in-range index, even when ref fails to parse; that slot then holds null
	 * and reads as the default selection.
	 */
	public boolean replaceSelection(int index, String ref)
	{
		if (index < 0 || index >= selections.size())
			return false;
		
		Selection s;
		try {
			s = parseSelection(ref);
		}
		catch (Throwable ex) {
			s = null;
		}
		
		selections.set(index, s);
		return true;
	}
	
	public int size()
	{
		return selections.size();
	}
}
