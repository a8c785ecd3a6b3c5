/*
 * Records one row height or column width change so it can be undone, redone and saved. initialize
 * receives the size before the change and reads the current size from the sheet as the new one.
 * applySize writes one of the two sizes back and passes the difference to _workbook.a; redo and
 * undo choose the direction.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class ResizeRowColCommand extends ExcelUndoCommand {
	at _workbook;
	int _sheetId;
	boolean _bIsRow;
	int _index;
	int _originalSize;
	int _newSize;
	boolean _wasCustomHeight = false;

	@Override
	public void clear () {
		_workbook = null;
	}

	/**
	 * For rows, a missing row is first created with Lo. The current bIb value becomes _newSize,
	 * and the row's bRQ flag is kept for undo before iX(true) is set.
	 */
	public void initialize (at workbook, am sheet,
			boolean bIsRow, int index, int originalSize) {
		_workbook = workbook;
		_sheetId = _workbook.r (sheet);
		_bIsRow = bIsRow;
		_index = index;
		_originalSize = originalSize;

		if (bIsRow) {
			ai row = sheet.Lr (_index);
			
			if(row == null) {
				row = sheet.Lo (_index);
			}
				
			_newSize = row.bIb();
			_wasCustomHeight = row.bRQ();
			row.iX (true);
		} else {
			_newSize = sheet.k (_index, false);
		}
		_workbook.XM();
	}

	/**
	 * Sizes are narrowed to short. The delta passed to _workbook.a is newSize minus originalSize:
	 * a change from 300 to 450 gives 150 on redo and -150 on undo. Exceptions are ignored.
	 */
	private void applySize (am sheet, short originalSize, short newSize, boolean isHidden) {
		try {
			if (_bIsRow) {
				ai row = sheet.Lr (_index);
				
				if(row == null) {
					row = sheet.Lo (_index);
				}
				
				row.cD (newSize);
				row.iX (isHidden);
			} else {
				sheet.u (_index, newSize, true);
			}
			_workbook.a (_bIsRow, _index, (short)(newSize - originalSize));
		} catch (Throwable throwable) {
		}
	}

	@Override
	public void redo () {
		am sheet = _workbook.LB (_sheetId);
		applySize (sheet, (short)_originalSize, (short)_newSize, true);
		_workbook.XM();
	}

	@Override
	public void undo () {
		am sheet = _workbook.LB (_sheetId);
		// Undo restores the row's earlier iX flag; redo always sets it true.
		applySize (sheet, (short)_newSize, (short)_originalSize, _wasCustomHeight);
		_workbook.XM();
	}

	@Override
	public int getTypeId () {
		return 18;
	}

	/**
	 * _wasCustomHeight is not written, so it is rebuilt from the row's current bRQ before the new
	 * size is re-applied. A negative index skips both steps.
	 */
	@Override
	public void readState (ExcelViewer excelViewer, at workbook,
			RandomAccessFile inputStream) {
		try {
			_bIsRow = inputStream.readBoolean();
			_sheetId = inputStream.readInt();
			am sData = workbook.LB (_sheetId);
			_index = inputStream.readInt();
			_originalSize = inputStream.readInt();
			_newSize = inputStream.readInt();
			_workbook = workbook;
			if (_index >= 0) {
				if (_bIsRow) {
					ai row = sData.Lr (_index);
					_wasCustomHeight = (row == null) ? false : row.bRQ();
				}
				applySize (sData, (short)_originalSize, (short)_newSize, true);
			}
		} catch (Throwable throwable) {
			throw sneakyThrow (throwable);
		}
	}

	@Override
	public void writeState (RandomAccessFile outputStream) {
		try {
			// Layout is row flag, sheet id, index, original size, new size, matching the reads in
			// readState.
			outputStream.writeBoolean (_bIsRow);
			outputStream.writeInt (_sheetId);
			outputStream.writeInt (_index);
			outputStream.writeInt (_originalSize);
			outputStream.writeInt (_newSize);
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
