/*
 * Snapshots the cell records inside a range of one sheet so undo can put them back; redo does
 * nothing. captureSelection walks every existing row and cell and copies those inside the range
 * into a row-to-column map via bOT. It also collects the b objects returned by bOC. undo clears
 * the cells in the range and re-inserts the saved records. Only the sheet id and range bounds are
 * saved, so readState takes a fresh snapshot of the workbook as it stands when loading.
 */
package com.fenlerel.office.excel.commands;

import android.util.SparseArray;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;

public class SaveCellsRangeCommand extends ExcelUndoCommand {
	/**
	 * Keyed first by row index, then by column index.
	 */
	transient SparseArray<SparseArray<CellValueRecordInterface>> savedCells;
	transient Set<b> mergedRegions;
	protected transient at _workbook;
	d _selection;
	int _sheetId;

	public SaveCellsRangeCommand () {
	}
	
	public void captureSelection(ExcelViewer excelViewer, am sData, d range) {
		savedCells = new SparseArray<SparseArray<CellValueRecordInterface>> ();
		mergedRegions = new HashSet<b>();
		
		_workbook = sData.Qb();
		_sheetId = _workbook.r (sData);
		_selection = range.bTq();
		
		// When bTs is set, every row is taken; when bTt is set, every cell of a taken row is
		// taken.
		for (Iterator<ai> rit = sData.bSf(); rit.hasNext();) {
			ai row = rit.next();
			int rowIdx = row.bRH();
			if (range.bTs() || (range.bDa() <= rowIdx
					&& rowIdx <= range.bDb())) {
				for (Iterator cit = row.iterator(); cit.hasNext();) {
					j cell = (j) cit.next();
					int colIdx = cell.getColumnIndex();
					if (range.bTt()
							|| (range.bCd() <= colIdx && colIdx <= range.bCe())) {
						saveCell (rowIdx, colIdx, cell);
					}
				}
			}
		}
		_workbook.fCo = true;
	}

	private void saveCell (int rowIdx, int colIdx, j cell) {
		SparseArray<CellValueRecordInterface> row = this.savedCells.get (rowIdx);
		if (row == null) {
			row = new SparseArray<CellValueRecordInterface> ();
			this.savedCells.append (rowIdx, row);
		}
		row.append (colIdx, cell.bOT());
		
		// A non-null bOC result is stored as its bTp result; the HashSet drops entries that are
		// equal.
		b oldStyle = cell.bOC();
		if (oldStyle != null) {
			mergedRegions.add(oldStyle.bTp());
		}
	}

	@Override
	public int getTypeId () {
		return 2;
	}

	@Override
	public void redo () {
	}
	
	/**
	 * SparseArray keeps its keys sorted ascending, so the last key is the largest: keys 2, 5 and 9
	 * give 9. A null or empty array gives 0.
	 */
	private <E> int lastKey (SparseArray<E> array) {
		int key = 0;
		if (array != null && array.size() > 0) {
			key = array.keyAt (array.size() - 1);
		}
		return key;
	}

	@Override
	public void undo () {
		am sData = _workbook.LB (_sheetId);
		_workbook.fCo = true;
		int rowFrom = _selection.bDa();
		int rowTo = _selection.bDb();
		int colFirst = _selection.bCd();
		int colLast = _selection.bCe();
		// With bTs set, the loop runs to the larger of sData.bSc() and the last saved row, so rows
		// that now extend past the snapshot are visited too.
		if (_selection.bTs()) {
			rowTo = Math.max (sData.bSc(), lastKey (this.savedCells));
		}
		for (int ri = rowFrom; ri <= rowTo; ri++) {
			ai row = sData.Lr (ri);
			SparseArray<CellValueRecordInterface> savedRow =  this.savedCells.get (ri);
			int rowFirst = colFirst;
			int rowLast = colLast;
			// With bTt set, a row with nothing saved is removed entirely via sData.b. Otherwise
			// the columns run to the larger of the last saved column and the row's bRJ.
			if (_selection.bTt()) {
				if (savedRow == null) {
					if (row != null) {
						sData.b (row);
					}
					continue;
				}
				else {
					rowLast = lastKey (savedRow);
					if (row != null) {
						rowLast = Math.max (rowLast, row.bRJ());
					}
				}
			}
			// A row is created with Lo only when a saved record must go into a row that no longer
			// exists.
			ai targetRow = row;
			for (int ci = rowFirst; ci <= rowLast; ci++) {
				if (row != null) {
					// Each column in the span is cleared first; then its saved record, if any, is
					// added to the row and passed to bSg().a.
					j cell = row.gx (ci, 0);
					if (cell != null) {
						row.z (cell);
					}
				}
				if (savedRow != null) {
					CellValueRecordInterface rec = savedRow.get (ci);
					if (rec != null) {
						if (targetRow == null) {
							targetRow = sData.Lo (ri);
						}
						targetRow.f (rec);
						sData.bSg().a (ri, rec);
					}
				}
			}
		}
		// After the cells are restored, the bTp result of each collected b is passed to sData.p.
		for (b cr : mergedRegions) {
			sData.p(cr.bTp());
		}
	}

	@Override
	public void readState (ExcelViewer excelViewer, at workbook,
			RandomAccessFile inputStream) {
		try {
			_sheetId = inputStream.readInt();
			int rowFrom = inputStream.readInt();
			int rowTo = inputStream.readInt();
			int colLeft = inputStream.readInt();
			int colRight = inputStream.readInt();
			
			// The range is rebuilt from the four bounds in the order writeState wrote them.
			d range = new b (rowFrom, rowTo, colLeft, colRight);
			am sData = workbook.LB (_sheetId);
			captureSelection (excelViewer, sData, range);
		} catch (Throwable throwable) {
			throw sneakyThrow (throwable);
		}
	}

	@Override
	public void writeState (RandomAccessFile outputStream) {
		try {
			outputStream.writeInt (_sheetId);
			outputStream.writeInt (_selection.bDa());
			outputStream.writeInt (_selection.bDb());
			outputStream.writeInt (_selection.bCd());
			outputStream.writeInt (_selection.bCe());
		} catch (Throwable throwable) {
			throw sneakyThrow (throwable);
		}
	}

	@Override
	public void clear () {
		this._workbook = null;
		this.savedCells = null;
		this.mergedRegions = null;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		throw (T) thrown;
	}
}
