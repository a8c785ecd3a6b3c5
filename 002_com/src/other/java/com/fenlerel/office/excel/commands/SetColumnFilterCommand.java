/*
 * Changes the filter list of one column through the sheet's filter manager and records what is
 * needed to switch back. applyFilter keeps the old list and range bottom, then installs and
 * applies the new list. redo and undo replay the same sequence of calls with the new or the old
 * values. readState rebuilds the list and calls applyFilter again, which reads the old values from
 * the sheet as it stands at that point.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class SetColumnFilterCommand extends ExcelUndoCommand {
	private at _workbook;
	private int _sheetId;
	private int _col;
	private int _rangeBottom;
	private int _rangeBottomOld;
	private ArrayList<aa.d> _filters = null;
	private ArrayList<aa.d> _filtersOld = null;

	@Override
	public void clear () {
		_workbook = null;
		_filtersOld = null;
		_filters = null;
	}

	/**
	 * Nothing changes unless the manager exists and KZ accepts the column; otherwise _filters
	 * stays null. Exceptions go to ExceptionReporter when a viewer is given.
	 */
	public void applyFilter (ExcelViewer excelViewer, at workbook,
			am sheet, ArrayList<aa.d> filters,
			int col, int rangeBottom) {
		_workbook = workbook;
		_sheetId = _workbook.r (sheet);
		_col = col;
		_rangeBottom = rangeBottom;
		_rangeBottomOld = 0;
		_filters = null;
		_filtersOld = null;

		try {
			aa filterManager = sheet.getFilterManager();
			if (filterManager != null && filterManager.KZ (_col)) {
				_filtersOld = filterManager.KU (_col);
				_filters = filters;
				filterManager.b (_col, _filters);
				filterManager.q (sheet);
				// Read after q but before If changes it, so undo gets the bottom that was in force
				// before this command.
				_rangeBottomOld = filterManager.bDb();
				// A negative bottom is replaced by sheet.bSc().
				filterManager
						.If (_rangeBottom < 0 ? sheet.bSc()
								: _rangeBottom);
				filterManager.a (_workbook, sheet);
				// Failures in bSM are ignored, so they never reach the exception report below.
				try {
					sheet.Qb().bSM();
				} catch (Throwable throwable) {
				}
			}
		} catch (Throwable throwable) {
			if (excelViewer != null) {
				ExceptionReporter.handleException (excelViewer, throwable);
			}
		}
	}

	/**
	 * Any exception here, including a missing filter manager, is ignored.
	 */
	@Override
	public void redo () {
		try {
			am sheet = _workbook.LB (_sheetId);
			aa filterManager = sheet.getFilterManager();

			filterManager.b (_col, _filters);
			filterManager.q (sheet);
			filterManager.If (_rangeBottom < 0 ? sheet.bSc()
					: _rangeBottom);
			filterManager.a (_workbook, sheet);
			sheet.Qb().bSM();
		} catch (Throwable throwable) {
		}
	}

	@Override
	public void undo () {
		try {
			am sheet = _workbook.LB (_sheetId);
			aa filterManager = sheet.getFilterManager();

			filterManager.b (_col, _filtersOld);
			filterManager.q (sheet);
			filterManager
					.If (_rangeBottomOld < 0 ? sheet.bSc()
							: _rangeBottomOld);
			filterManager.a (_workbook, sheet);
			sheet.Qb().bSM();
		} catch (Throwable throwable) {
		}
	}

	@Override
	public int getTypeId () {
		return 27;
	}

	@Override
	public void readState (ExcelViewer excelViewer, at workbook,
			RandomAccessFile inputStream) {
		try {
			am sheet = workbook.LB (inputStream.readInt());
			int col = inputStream.readInt();
			int rangeBottom = inputStream.readInt();

			int filtersCount = inputStream.readInt();
			ArrayList<aa.d> filters = null;

			// Each entry holds a kind and a size. A nonzero kind with a positive size is built
			// with KY and reads its own payload; kind 0 skips size bytes; a size of 0 reads
			// nothing more. A count of 0 leaves the list null.
			if (filtersCount > 0) {
				filters = new ArrayList<aa.d>();
				for (int i = 0; i < filtersCount; i++) {
					int filterKind = inputStream.readInt();
					int recSize = inputStream.readInt();
					if (filterKind != 0 && recSize > 0) {
						aa.d columnFilter = aa
								.KY (filterKind);
						columnFilter.f (inputStream);
						filters.add (columnFilter);
					} else if (filterKind == 0
							&& recSize > 0) {
						inputStream.skipBytes (recSize);
					}
				}
			}
			applyFilter (excelViewer, workbook, sheet, filters, col,
					rangeBottom);
		} catch (Throwable throwable) {
			throw sneakyThrow (throwable);
		}
	}

	@Override
	public void writeState (RandomAccessFile outputStream) {
		try {
			outputStream.writeInt (_sheetId);
			outputStream.writeInt (_col);
			outputStream.writeInt (_rangeBottom);
			// A null entry is written as kind 0 and size 0, and a null list as a count of 0;
			// readState reads both back without any payload.
			if (_filters != null) {
				int filtersCount = _filters.size();
				if (filtersCount < 0) {
					filtersCount = 0;
				}
				outputStream.writeInt (filtersCount);
				for (int i = 0; i < filtersCount; i++) {
					aa.d columnFilter = _filters.get (i);
					if (columnFilter != null) {
						int recSize = columnFilter.bQO();
						outputStream.writeInt (columnFilter.bzM());
						outputStream.writeInt (recSize);
						columnFilter.e (outputStream);
					} else {
						outputStream.writeInt (0);
						outputStream.writeInt (0);
					}
				}
			} else {
				outputStream.writeInt (0);
			}
		} catch (Throwable throwable) {
			throw sneakyThrow (throwable);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		throw (T) thrown;
	}

}
