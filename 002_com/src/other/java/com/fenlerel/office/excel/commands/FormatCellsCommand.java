/*
 * Applies a style to a rectangular selection of a sheet as an undoable command, records what it
 * overwrote so undo can put it back, and can write itself to a stream and replay from one.
 * applyStyle does the work: it snapshots the old cell and row formats into SelectionRuns, then,
 * depending on the selection's bTs() and bTt() flags, rewrites column info records, restyles rows
 * and restyles cells, and finally may raise row heights to the description's fkF. applyBorderStyle
 * builds a variant of the style for multi-cell selections, runs applyStyle with it and then
 * reapplies the original edge values through applyStyleDifferences, which may set bits in
 * _bordersToRestore. undo restores the saved column styles, row formats, cell formats (filtered by
 * shouldRestore) and row heights, in that order, and redo reruns the matching apply method.
 * writeState and readState use one fixed field order, and readState applies the command as soon as
 * it has read it.
 */
package com.fenlerel.office.excel.commands;

import android.util.SparseIntArray;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.comment.n;
import org.apache.poi.hssf.comment.q;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.k;

public class FormatCellsCommand extends ExcelUndoCommand {
	/**
	 * The rectangle the command acts on; writeState saves its bDa, bDb, bCd and bCe, which
	 * readState reads back as startRow, endRow, startCol and endCol.
	 */
	private org.apache.poi.hssf.b.b _selection;
	/**
	 * The style actually applied, after applyStyle may have replaced one with negative bIA() by
	 * the result of _workbook.H; redo and writeState branch on whether it is an
	 * org.apache.poi.hssf.usermodel.b.
	 */
	k _newStyle;
	/**
	 * Previous per-cell formats over the selection, captured by saveOldStyles before any change
	 * and walked by undo.
	 */
	SelectionRuns _oldStylesCells;
	/**
	 * Previous row formats, created only when the selection's bTt() is true; undo and
	 * shouldRestore treat null as no saved row data.
	 */
	SelectionRuns _oldStylesRows;
	/**
	 * Excluded from Java serialization; applyStyle sets it from sh.Qb(), and readState gets the
	 * workbook as a parameter instead.
	 */
	private transient at _workbook;
	/**
	 * Index from _workbook.r(sh), which undo and redo pass to LB to find the sheet again.
	 */
	int _sheetId = 0;
	/**
	 * Optional argument passed on to row and cell styling; when non-null, its fkF drives the
	 * row-height pass, and applyStyleDifferences resets it to null.
	 */
	private g _description = null;

	/**
	 * Pairs a column info record index with the style index that record held before applyStyle
	 * changed it; -1 means it had none, and undo then writes 15.
	 */
	protected static class ColumnStyle {
        protected int columnIndex = -1;
		protected int styleIndex = -1;

		protected ColumnStyle(int colIndex, int styleIdx) {
            this.columnIndex = colIndex;
			this.styleIndex = styleIdx;
		}
	}
	
	/**
	 * Filled only in the bTs() branch of applyStyle, in the order the changes were made; undo
	 * walks it from front to back.
	 */
	ArrayList<ColumnStyle> _oldColInfoStyles = new ArrayList<ColumnStyle>();
	/**
	 * Bit 1 makes shouldRestore restore column 0 and bit 2 column 4095; applyStyleDifferences sets
	 * them for bTt() selections whose edge values differ.
	 */
	short _bordersToRestore = 0;
    
    /**
     * Default row height before setMinimumRowHeight raised it; 0 means nothing was saved, and
     * restoreRowHeights then leaves the default alone.
     */
    private short _defaultRowHeight = 0;
    /**
     * Maps row index to previous height for each row raised by the height pass; it is created
     * lazily, so null means no row was raised.
     */
    private SparseIntArray _rowHeights = null;

	public FormatCellsCommand() {
	}
	
	/**
	 * Drops the workbook reference and the saved heights but keeps the selection, the styles and
	 * the saved formats; undo and redo dereference _workbook, so it must be set again before they
	 * run.
	 */
	@Override
	public void clear() {
		_workbook = null;
        _defaultRowHeight = 0;
        _rowHeights = null;
	}
	
	/**
	 * Example: rows 2..4 and columns 1..3 with neither bTs() nor bTt() keep dealWithRows true, so
	 * missing rows are created through Lo and missing cells through Lk, and all nine cells get
	 * c(_newStyle, filterDescr).
	 */
	public void applyStyle(k styleToApply, am sh, 
						   org.apache.poi.hssf.b.b selection, g filterDescr)  {
		_workbook = sh.Qb();
		_selection = selection;
		_description = filterDescr;
		assert(_selection.isValid());
		assert(styleToApply != null);
		
		_sheetId = _workbook.r(sh);
		
		// Runs before the style lookup and before every write below, so the snapshot holds the
		// formats from before the change.
		saveOldStyles(sh);
		
		if (styleToApply.bIA() < 0) {
			// obtain existing style with the properties
			styleToApply = _workbook.H(styleToApply); 
		}

		_newStyle = styleToApply;

        // While true, missing rows and cells are created and every cell is styled; once false,
        // only existing rows and existing cells with non-null bOR() are touched.
        boolean dealWithRows = true;

		if (selection.bTs())
        {
            n sr = sh.bSg();

            // whole columns are styled through the column info records only
            dealWithRows = false;

            if (null != sr) {
                try	{
                    int columnInfoRecordCount = sr.bxI();
                    int start = selection.bCd();

                    int i;
                    Object col = null;

                    // Finds the first record whose bCe() is at or past start; when there is none,
                    // i ends equal to the count.
                    for (i=0; i<columnInfoRecordCount; i++){

                        col = sr.GR(i);

                        if (null != col && start <= ((ColumnInfoRecord)col).bCe())
                            break;
                    }

                    selection.bCe();

                    // Each pass consumes part of start..bCe() in one of three ways: it styles a
                    // gap before a record, splits a record that overlaps the selection, or skips a
                    // record that ends before start.
                    while(start <= selection.bCe())
                    {

                        int end = selection.bCe();

                        // Past the last record, a single sh.a call covers the rest with -1 and
                        // false, and the entry stores q.byl() as the old style.
                        if (i>=columnInfoRecordCount) {

                            sh.a(start, end, styleToApply, -1, false);
                            ColumnStyle oldSt = new ColumnStyle(i, q.byl());
                            _oldColInfoStyles.add(oldSt);
                            break;
                        } else {
                            col = sr.GR(i);

                            // Gap before record i: end is clamped to one column before its bCd(),
                            // the gap is styled, and i and columnInfoRecordCount both advance, as
                            // if one record had been added.
                            if (start < ((ColumnInfoRecord)col).bCd()) {

                                if (end >= ((ColumnInfoRecord)col).bCd())
                                    end = ((ColumnInfoRecord)col).bCd() - 1;
                                sh.a(start, end, styleToApply, -1, false);
                                ColumnStyle oldSt = new ColumnStyle(i, q.byl());
                                _oldColInfoStyles.add(oldSt);

                                start = end + 1;
                                columnInfoRecordCount++;
                                i++;
                                continue;
                            } else { // start >= first column of the record
                                if (start <= ((ColumnInfoRecord)col).bCe()) {
                                    int colNum2 = ((ColumnInfoRecord)col).bCe();
                                    int columnStyleIndex = -1;
                                    k newStyleNC = null;

                                    if (end > colNum2)
                                        end = colNum2;

                                    // bCf() is the record's own style index; when it is
                                    // non-negative and dQ finds a style, a(...) combines that
                                    // style with styleToApply using filterDescr, and otherwise
                                    // styleToApply is used alone.
                                    columnStyleIndex = ((ColumnInfoRecord)col).bCf();

                                    if (columnStyleIndex >= 0) {
                                        newStyleNC = sh.Qb().dQ((short) columnStyleIndex);

                                        if (newStyleNC != null) 
                                            newStyleNC = sh.Qb().a(
                                                                newStyleNC, styleToApply, filterDescr);
                                    }
                                    if (newStyleNC == null)
                                        newStyleNC = styleToApply;

                                    // Example: for a record over 5..10 and selection columns 7..8,
                                    // HS(6) is called, sh.a styles 7..8 with the record's width
                                    // and bCg(), start becomes 9, entries for i and i+1 are added,
                                    // and G below covers 9..10 as a third entry.
                                    if (start > ((ColumnInfoRecord)col).bCd()) {

                                        ((ColumnInfoRecord)col).HS(start-1);
                                        sh.a(start, end, newStyleNC, ((ColumnInfoRecord)col).getColumnWidth(),
                                                ((ColumnInfoRecord)col).bCg());

                                        start = end +1;
                                        ColumnStyle oldSt = new ColumnStyle(i, columnStyleIndex);
                                        _oldColInfoStyles.add(oldSt);

                                        i++;
                                        oldSt = new ColumnStyle(i, columnStyleIndex);
                                        _oldColInfoStyles.add(oldSt);
                                        columnInfoRecordCount++;
                                        i++;
                                    } else {
                                        ((ColumnInfoRecord)col).HS(end);
                                        // The selection starts at the record's first column, so
                                        // the record is kept, cut with HS(end), and given the
                                        // combined style index through HT.
                                        int newStyleIndex = newStyleNC.bIA();
                                        ((ColumnInfoRecord)col).HT(newStyleIndex);
                                        start = end+1;
                                        ColumnStyle oldSt = new ColumnStyle(i, columnStyleIndex);
                                        _oldColInfoStyles.add(oldSt);
                                        i++;
                                    }

                                    // Record columns past end keep the old style index and width
                                    // through G, which covers the rest of the selection, so the
                                    // loop stops.
                                    if (start <= colNum2) {
                                        sh.G(start, colNum2, columnStyleIndex, ((ColumnInfoRecord)col).getColumnWidth());
                                        ColumnStyle oldSt = new ColumnStyle(i, columnStyleIndex);
                                        _oldColInfoStyles.add(oldSt);
                                        i++;
                                        break;
                                    }
                                } else {
                                    // The record ends before start, so the loop moves on to the
                                    // next record.
                                    i++;
                                    continue;
                                }
                            }
                        }
                    }
                } catch (Throwable th){}
            }
        }

        // Row pass for bTt() selections; afterwards dealWithRows is false, so the cell pass below
        // creates neither rows nor cells.
        if (selection.bTt())
        {
            for (int i = selection.bDa(); i<= selection.bDb(); i++) {
                ai row = sh.Lr(i);

                if (dealWithRows) {

                    if (row == null) 
                        row = sh.Lo(i);
                    row.d(styleToApply, filterDescr);
                } else {
                    if (row != null) {
                        row.d(styleToApply, filterDescr);
                    }
                }
            }
            dealWithRows = false;
        }

        // With dealWithRows false, rows are clamped to sh.bSc() here and columns to each row's
        // bRJ() below, so only existing rows are visited.
        int endRow = selection.bDb();
        if (!dealWithRows) {
            if (endRow > sh.bSc())
                endRow = sh.bSc();
        }
            
		for (int i = selection.bDa(); i<=endRow; i++) {
			ai row = sh.Lr(i);
            if (row == null && dealWithRows)
                row = sh.Lo(i);
            
            if (row != null) {
                int columns = selection.bCe() + 1;
                
                if (!dealWithRows && columns > row.bRJ())
                    columns = row.bRJ();
                
                for (int col = selection.bCd(); col<columns; col++) {
                    j cell = row.Ln(col);
                    
                    if (cell == null && dealWithRows) 
                        cell = row.Lk(col);
                    
                    // Without creation, only cells whose bOR() is non-null are restyled.
                    if (cell != null 
                            && (dealWithRows || cell.bOR() != null))
                      cell.c(_newStyle, filterDescr);
                }
            }
		}

        // Has no effect unless filterDescr was non-null, because adjustRowHeights checks
        // _description.
        adjustRowHeights(sh);
	}
	
	/**
	 *	Applies the style similarly to applyStyle,
	 *	and then applies the borders differences.
	 */
	public void applyBorderStyle(org.apache.poi.hssf.usermodel.b styleToApply, am sh,
								org.apache.poi.hssf.b.b selection)  {
		org.apache.poi.hssf.usermodel.b newStyle;
		// a single cell takes the style as it is
		if (selection.bCd() == selection.bCe() && selection.bDa() == selection.bDb()) {
			newStyle = styleToApply;
		} else {
			// For more than one cell, a new style is built from sh.Qb().bSD() with flags for "rows
			// differ" and "columns differ", then filled from styleToApply through e.
			newStyle = new org.apache.poi.hssf.usermodel.b(
					sh.Qb().bSD(),
					selection.bDa() != selection.bDb(),
					selection.bCd() != selection.bCe());
			newStyle.e(styleToApply);
			// With several columns, bOa() goes into both bz and bA and bOb() into both dd and de;
			// with several rows, bNX() goes into bB and bC and bNY() into df and dg.
			if (selection.bCd() != selection.bCe()) {
				newStyle.bz(styleToApply.bOa());
				newStyle.bA(styleToApply.bOa());

				newStyle.dd(styleToApply.bOb());
				newStyle.de(styleToApply.bOb());
			}
			if (selection.bDa() != selection.bDb()) {
				newStyle.bB(styleToApply.bNX());
				newStyle.bC(styleToApply.bNX());

				newStyle.df(styleToApply.bNY());
				newStyle.dg(styleToApply.bNY());
			}
		}

		applyStyle(newStyle, sh, selection, null);

		// Runs after applyStyle, so the original edge values are written over what the combined
		// style set.
		applyStyleDifferences(styleToApply, newStyle, sh, selection);
	}
	
	/**
	 * Compares eight values read through ao.s to ao.z between the two styles, and passes the
	 * original value of each one that differs to the matching helper in
	 * org.apache.poi.hssf.usermodel.a.b. bTs() selections get nothing, and for bTt() a difference
	 * in u/y or v/z restyles the first or last selected row instead.
	 */
	private void applyStyleDifferences(k originalStyle,
			k newStyle, am sh, org.apache.poi.hssf.b.b selection) {
		// Cleared, so the row styling here, writeState and restoreRowHeights all see no
		// description.
		_description = null;
		
		if (selection.bTs()) {
			return;
		} else if (selection.bTt()) {
			if (ao.s(originalStyle) != 
				ao.s(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.a(
					ao.s(originalStyle), 
					selection, sh, sh.Qb());
				
				// s and w differences set bit 1 and t and x differences set bit 2; shouldRestore
				// reads both bits.
				_bordersToRestore |= 1;
			}
			if (ao.t(originalStyle) != 
				ao.t(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.c(
					ao.t(originalStyle), 
					selection, sh, sh.Qb());
				
				_bordersToRestore |= 2;
			}
			if (ao.w(originalStyle) != 
				ao.w(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.b(
					ao.w(originalStyle), 
					selection, sh, sh.Qb());
				
				_bordersToRestore |= 1;
			}
			if (ao.x(originalStyle) != 
				ao.x(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.d(
					ao.x(originalStyle), 
					selection, sh, sh.Qb());
				
				_bordersToRestore |= 2;
			}

			if (ao.u(originalStyle) != 
				ao.u(newStyle) ||
				ao.y(originalStyle) != 
				ao.y(newStyle)) {
				
				ai rowToStyle;
				// A missing edge row is created through Lo so that it can take originalStyle.
				ai row = sh.Lr(selection.bDa());
				if (row == null)
					rowToStyle = sh.Lo(selection.bDa());
				else
					rowToStyle = row;
				
				rowToStyle.d(originalStyle, _description);
			}
			if (ao.v(originalStyle) != 
				ao.v(newStyle) ||
				ao.z(originalStyle) != 
				ao.z(newStyle)) {
				
				ai rowToStyle;
				ai row = sh.Lr(selection.bDb());
				
				if (row == null)
					rowToStyle = sh.Lo(selection.bDb());
				else
					rowToStyle = row;
				
				rowToStyle.d(originalStyle, _description);
			}
		} else {
			// For plain rectangles, each differing value goes to its own helper and no restore bit
			// is set.
			if (ao.s(originalStyle) != 
				ao.s(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.a(
					ao.s(originalStyle), 
					selection, sh, sh.Qb());
			}
			if (ao.t(originalStyle) != 
				ao.t(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.c(
					ao.t(originalStyle), 
					selection, sh, sh.Qb());
			}
			
			if (ao.u(originalStyle) != 
				ao.u(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.g(
					ao.u(originalStyle), 
					selection, sh, sh.Qb());
			}
			if (ao.v(originalStyle) != 
				ao.v(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.e(
					ao.v(originalStyle), 
					selection, sh, sh.Qb());
			}
			
			if (ao.w(originalStyle) != 
				ao.w(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.b(
					ao.w(originalStyle), 
					selection, sh, sh.Qb());
			}
			if (ao.x(originalStyle) != 
				ao.x(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.d(
					ao.x(originalStyle), 
					selection, sh, sh.Qb());
			}
			if (ao.y(originalStyle) != 
				ao.y(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.h(
					ao.y(originalStyle), 
					selection, sh, sh.Qb());
			}
			
			if (ao.z(originalStyle) != 
				ao.z(newStyle)) {
				
				org.apache.poi.hssf.usermodel.a.b.f(
					ao.z(originalStyle), 
					selection, sh, sh.Qb());
			}
			
		}

	}

	// saves old styles over the whole area
	private void saveOldStyles(am sh) {
		// Each call builds a new SelectionRuns, so a rerun from redo replaces the earlier
		// snapshot.
		_oldStylesCells = new SelectionRuns();
		_oldStylesCells.collectCells(sh, _selection);
		
		if (_selection.bTt()) {
			_oldStylesRows = new SelectionRuns();
			_oldStylesRows.collectRows(sh, _selection);
		}
	}

	
	@Override
	public void redo() {
		// Goes through the same entry point as the first run, which also takes a fresh old-style
		// snapshot from the current sheet.
		am sh = _workbook.LB(_sheetId);
		if (_newStyle instanceof org.apache.poi.hssf.usermodel.b)
			applyBorderStyle((org.apache.poi.hssf.usermodel.b)_newStyle, sh, _selection);
		else
			applyStyle(_newStyle, sh, _selection, _description);
	}
	
	
	@Override
	public void undo() {
		// restore old styles over complete area
		am sh = _workbook.LB(_sheetId);
		n sr = sh.bSg();
		int lastRowInsel;
		int lastColInSel = 0;

		// Column records go first: the record at each saved index gets back its saved style, or 15
		// when -1 was saved, and any throwable is swallowed.
		if (sr != null && _oldColInfoStyles.size() > 0) {

            try {

                int len = _oldColInfoStyles.size();

                for (int i=0; i<len; i++) {
                    ColumnStyle style = _oldColInfoStyles.get(i);

                    if (style != null) {
                        Object col = sr.GR(style.columnIndex);

                        if (col != null) {

                            if (-1 != style.styleIndex)
                                ((ColumnInfoRecord)col).HT(style.styleIndex);
                            else
                                ((ColumnInfoRecord)col).HT(15);
                        }
                    }
                }
            } catch (Throwable th) {}
        }
		boolean wholeSheetSelected = _selection.bTs();
		boolean wholeRowsSelected = _selection.bTt();
		
		// lastRowInsel is used only for bTs() selections, where it is sh.bSc().
		if (wholeSheetSelected)
			lastRowInsel = sh.bSc();
		else
			lastRowInsel = 0;
		
		// A row with a saved format gets dN(formatIndex); a row saved with a negative index gets
		// hN(false).
		if (_oldStylesRows != null)
		while (!_oldStylesRows.isAtEnd()) {
			SelectionRuns.Position position = _oldStylesRows.current();
			ai row = sh.Lr(position._row);
			if (row != null) {
				if (position.formatIndex >= 0)
					row.dN(position.formatIndex);
				else
					row.hN(false);
			}
			
			// For bTs() the walk jumps ahead with skipCells instead of stepping one position.
			if (wholeSheetSelected)
				_oldStylesRows.skipCells(_selection.bCd(), lastRowInsel);
			else
				_oldStylesRows.advance();
		}
		
		// Caches the last row looked up, so consecutive positions in the same row share one Lr
		// call; -1 forces the first lookup.
		int currRowIndex = -1;
		ai hssfRow = null;
		while (! _oldStylesCells.isAtEnd()) {
			SelectionRuns.Position position = _oldStylesCells.current();
			if (shouldRestore(position)) {

				if (currRowIndex != position._row) {
					hssfRow = sh.Lr(position._row);
					currRowIndex = position._row;
				}
				
				if (hssfRow != null) {
					j cell = hssfRow.Ln(position._col);
					
					// A negative saved index means the cell had no format of its own, so q.byl()
					// is written instead.
					if (cell != null)
						if (position.formatIndex >= 0)
							cell.dy(position.formatIndex);
						else
							cell.dy(q.byl());
					
					// The row's last column bRJ()-1, or 0 when the row is missing, is used only as
					// the skipCells column for bTt() selections.
					if (wholeRowsSelected)
						lastColInSel = hssfRow.bRJ() - 1;
				} else if (wholeRowsSelected)
					lastColInSel = 0;
			}
			
			// Non-row selections step one position at a time; row selections skip ahead, bounded
			// by bSc() for bTs() or otherwise by bDb().
			if (!wholeRowsSelected)
				_oldStylesCells.advance();
			else if (wholeSheetSelected)
				_oldStylesCells.skipCells(lastColInSel, lastRowInsel);
			else
				_oldStylesCells.skipCells(lastColInSel, _selection.bDb());
		}
		
		// Heights are restored after the formats, and only when _description is non-null.
		restoreRowHeights(sh);
	}
	
	/**
	 * Returns whether the given position should be restored on undo:
	 * the border positions that were changed, every position when no row
	 * or column styles were saved, and positions that had a style.
	 * @param position	The position to check.
	 */
	private boolean shouldRestore(SelectionRuns.Position position) {
		// Example: after a bTt() border apply set bit 1, a column-0 position with formatIndex -1
		// still returns true and undo writes q.byl(); the same position in another column returns
		// false.
		if ((position._col == 0 && (_bordersToRestore & 1) != 0)
			|| (position._col == 4095 
					&& (_bordersToRestore & 2) != 0) 
			|| (position._row == 0 && (_bordersToRestore & 4) != 0) 
			|| (position._row == 65535 
				&& (_bordersToRestore & 8) != 0)
			|| (_oldStylesRows == null && _oldColInfoStyles.size() <= 0)
			|| position.formatIndex >= 0) {
				return true;
		}
		else
			return false;
	}
	
	@Override
	public int getTypeId() {
		return 7;
	}

	/**
	 * Reads the fields in the order writeState wrote them, then applies the command at once; any
	 * throwable, checked or not, leaves through rethrow.
	 */
	@Override
	public void readState(ExcelViewer owner, at wb, RandomAccessFile raf) 
	{
		try
		{
                // This local shadows the field, which applyStyle later sets through r(sh).
                int _sheetId = raf.readInt();
                
                int startRow = raf.readInt();
                int endRow = raf.readInt();
				int startCol = raf.readInt();
				int endCol = raf.readInt();

                am sh = wb.LB(_sheetId);
                int formatSize = raf.readInt();
                ExtendedFormatRecord formatRecord = null;

               	// A record that fails to parse leaves formatRecord null, and the style then comes
               	// from wb.bSD().
               	if (formatSize > 0) {
					byte formatBuffer[] = new byte[formatSize];
					try {
						raf.read(formatBuffer, 0, formatSize);
						formatRecord = new ExtendedFormatRecord(formatBuffer);
					}
					catch (Throwable th) {}

				}

			int fontSize = raf.readInt();
			if (fontSize > 0) {
				byte fontBuffer[] = new byte[fontSize];
				FontRecord font = null;

				try {
					raf.read(fontBuffer, 0, fontSize);
					font = new FontRecord(fontBuffer);
				} catch (Throwable th) {}

				// A parsed font is added through wb.c and its index is set with bo; without a
				// font, hj(false) and bo(0) are set instead.
				if (font != null) {
					int fontIndex = wb.c(font);
					if (formatRecord != null)
						formatRecord.bo((short)fontIndex);
				} else if (formatRecord != null) {
					formatRecord.hj(false);
					formatRecord.bo((short)0);
				}			}
			else {
				if (formatRecord != null) {
					formatRecord.hj(false);
					formatRecord.bo((short)0);
				}
			}
			
			// The int only marks that a name is present; readUTF reads the length prefix that
			// writeUTF wrote.
			int formatNameSize = raf.readInt();
			if (formatNameSize > 0) {
				String formatName = null;
				
				try {
					formatName = raf.readUTF();
				}catch(Throwable th){}

				if (formatName != null) {
					// rL on bSH().byd() maps the name to an index that is set with bp; without a
					// name, hi(false) and bp(0) are set.
					short formatNameIndex = wb.bSH().byd().rL(formatName);
					if (formatRecord != null) {
                        formatRecord.bp(formatNameIndex);
                    }
				}
				else if (formatRecord != null) {
					formatRecord.hi(false);
					formatRecord.bp((short)0);					
				}
			}
			else if (formatRecord != null) {
				formatRecord.hi(false);
				formatRecord.bp((short)0);	
			}
            k newStyle;
            if (null == formatRecord) {
                newStyle = wb.bSD();
            } else {
                newStyle = wb.g(formatRecord);
            }

				// hDiff matches writeState's bNZ() and its two ints go to du and dv; vDiff matches
				// bOc() and its two ints go to dw and dx.
				boolean isFlagged = raf.readBoolean();
				org.apache.poi.hssf.usermodel.b fcp = null;

			if (isFlagged) {
				boolean hDiff = raf.readBoolean();
				boolean vDiff = raf.readBoolean();
				fcp = new org.apache.poi.hssf.usermodel.b(newStyle, hDiff, vDiff);
				
				if (hDiff) {
					fcp.du((short) raf.readInt());
					fcp.dv((short) raf.readInt());
				}
				if (vDiff) {
					fcp.dw((short) raf.readInt());
					fcp.dx((short) raf.readInt());
				}
			}
				// A failed description read leaves cellDescr null.
				boolean descr = raf.readBoolean();
				g cellDescr = null;
				if (descr) {
					try {
						g readDescr = new g();
						readDescr.f(raf);
						cellDescr = readDescr;
					} catch(Throwable th) {}
				}

			// Border styles replay through applyBorderStyle, which does not use cellDescr.
			if (isFlagged) {
				applyBorderStyle(fcp, sh, new org.apache.poi.hssf.b.b(startRow, endRow, startCol, endCol));
			} else {
				applyStyle(newStyle, sh, new org.apache.poi.hssf.b.b(startRow, endRow, startCol, endCol),
						   cellDescr);
			}
		}
		catch(Throwable th)
		{
			throw rethrow(th);
		}
	}
	
	
	@Override
	public void writeState(RandomAccessFile raf) 
	{
		try
		{
			raf.writeInt(_sheetId);
			raf.writeInt(_selection.bDa());
			raf.writeInt(_selection.bDb());
			raf.writeInt(_selection.bCd());
			raf.writeInt(_selection.bCe());
            
            ExtendedFormatRecord extFormatRecord = _newStyle.bNR();
            
            // Three zeros give empty format, font and name sections, so readState leaves
            // formatRecord null.
            if (null == extFormatRecord) {

                raf.writeInt(0);
                raf.writeInt(0);
                raf.writeInt(0);
            } else {
                // aFJ() gives the buffer size for a(0, bArray, ...); the buffer is written even if
                // filling it fails.
                int fSize = extFormatRecord.aFJ();
                raf.writeInt(fSize);
                byte bArray[] = new byte[fSize];

                try {
                    extFormatRecord.a(0, bArray, _workbook.bSH());
                } catch (Throwable th) {}

                raf.write(bArray);

                try {
                    // Font bytes are written only when bNH() is true and dP finds the record for
                    // bCb(); otherwise size 0 is written.
                    if (_newStyle.bNH()) {
                        short fontIndex = extFormatRecord.bCb();

                        FontRecord fr = _workbook.dP(fontIndex);

                        if (fr != null) {
                            int frSize = fr.aFJ();
                            raf.writeInt(frSize);
                            bArray = new byte[frSize];

                            try {
                                fr.a(0, bArray, _workbook.bSH());
                            }catch(Throwable th){}

                            raf.write(bArray);
                        } else
                            raf.writeInt(0);

                    } else {
                        raf.writeInt(0);
                    }

                }catch(Throwable th) {
                    raf.writeInt(0);
                }
                try {
                    // The name is written only for bNG(), with formatName.length() as a presence
                    // marker ahead of writeUTF.
                    if (_newStyle.bNG()) {
                        short formatNameIndex = extFormatRecord.bDr();

                        String formatName = _workbook.bSH().byd().dA(formatNameIndex);

                        if (formatName != null) {
                            
                            raf.writeInt(formatName.length());
                            raf.writeUTF(formatName);
                        } else {
                            raf.writeInt(0);
                        }
                    } else {
                        raf.writeInt(0);
                    }
                }catch(Throwable th) {
                    raf.writeInt(0);
                }

            }


				// A flag, two booleans, then each enabled pair of ints, in the order readState
				// reads them.
				if (_newStyle instanceof org.apache.poi.hssf.usermodel.b) {
					raf.writeBoolean(true);
					org.apache.poi.hssf.usermodel.b prop = 
						(org.apache.poi.hssf.usermodel.b)_newStyle;
					raf.writeBoolean(prop.bNZ());
					raf.writeBoolean(prop.bOc());
				
					if (prop.bNZ()) {
						raf.writeInt(prop.bNX());
						raf.writeInt(prop.bNY());
					}
					if (prop.bOc()) {
						raf.writeInt(prop.bOa());
						raf.writeInt(prop.bOb());
					}
				}
				else
					raf.writeBoolean(false);

				// After applyBorderStyle, _description is null, so border commands write false
				// here.
				if (_description != null) {
					raf.writeBoolean(true);
					_description.e(raf);
				} else
					raf.writeBoolean(false);
			}
			catch (Throwable th)
            {
				throw rethrow(th);
			}
		}

    /**
     * Raises the default row height and the heights of the visible rows
     * that are lower than the minimum height of the description.
     * @param sh
     */
    private void setMinimumRowHeight(am sh) {
        short defaultHeight = sh.bxF();

        //is a change needed?
        if (defaultHeight < _description.fkF) {
            _defaultRowHeight = defaultHeight;
            sh.aq(_description.fkF);
            // Each row from bSf() with bRQ() false and a height below fkF has its old height
            // stored under bRH() and is raised to fkF.
            Iterator<ai> it = sh.bSf();
            if (null != it) {
                while(it.hasNext()) {
                    ai row = it.next();
                    if (null != row && !row.bRQ()) {
                        short rowHeight = row.bIb();
                        if (rowHeight < _description.fkF) {
                            if (null == _rowHeights) {
                                _rowHeights = new SparseIntArray();
                            }
                            int index = row.bRH();
                            _rowHeights.put(index, rowHeight);
                            row.cD(_description.fkF);
                        }

                    }
                }
            }
            _workbook.XM();
        }

    }

    /**
     * Example: with fkF 400, row 3 at height 300 is stored as (3, 300) and set to 400, while a row
     * at 450 is left as it is. bTs() selections go through setMinimumRowHeight instead, and any
     * throwable is swallowed, so applyStyle still returns normally.
     */
    private void adjustRowHeights(am sh) {
        try {

            if (null != _selection && null!= _description && null != sh) {

                // Heights saved by an earlier run are dropped, so only this run's heights are
                // restored.
                if (null != _rowHeights) {
                    _rowHeights.clear();
                }

                _defaultRowHeight = 0;
                if (_selection.bTs()) {
                    setMinimumRowHeight(sh);
                } else {
                    int endRow = _selection.bDb();
                    int lastRow = sh.bSc();
                    int limit = endRow > lastRow ? lastRow : endRow;
                    boolean change = false;
                    ai row;

                    for (int i=_selection.bDa(); i<=limit; i++) {
                        row = sh.Lr(i);
                        if (null == row) {
                            row = sh.Lo(i);
                        }
                        if (!row.bRQ()) {
                            short rowHeight = row.bIb();
                            if (rowHeight < _description.fkF) {
                                if (null == _rowHeights) {
                                    _rowHeights = new SparseIntArray();
                                }
                                // i only grows, so append keeps the SparseIntArray keys in
                                // ascending order.
                                _rowHeights.append(i, rowHeight);
                                row.cD(_description.fkF);
                                change = true;
                            }
                        }
                    }
                    if (change) {
                        _workbook.XM();
                    }
                } 
            }
        }catch(Throwable th) {}
    }

    /**
     * Puts back the default height when a bTs() run saved one, then each saved height of at least
     * 1 on rows that exist and have bRQ() false, and calls XM() once if anything changed.
     */
    private void restoreRowHeights(am sh) {
        try {
            if (null != _selection && null!= _description && null != sh) {
                boolean change = false;
                if (_defaultRowHeight > 0 && _selection.bTs()) {
                    sh.aq(_defaultRowHeight);
                    change = true;
                }
                if (null != _rowHeights) {
                    int sz = _rowHeights.size();
                    int index;
                    short height;
                    ai row;

                    for (int i=0; i<sz; i++) {
                        index = _rowHeights.keyAt(i);
                        height = (short)_rowHeights.valueAt(i);
                        if (height >= 1) {
                            row = sh.Lr(index);
                            if (null != row && !row.bRQ()) {
                                row.cD(height);
                                change = true;
                            }
                        }
                    }
                }
                if (change) {
                    _workbook.XM();
                }
            }
        }catch(Throwable th) {}
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the same throwable propagates unchanged, and the
        // RuntimeException return type lets callers write throw rethrow(th).
        throw (T) thrown;
    }
}
