/*
 * Pastes the first sheet of a clipboard workbook into a target sheet as an undoable command built
 * on SaveCellsRangeCommand. pasteAt shifts the clip sheet's contents so that its selection lands
 * at the target row and column, and can widen the target to the user's selection. It then captures
 * the target range through the superclass and calls finishPaste, which clears the range and copies
 * the cells. The clipboard workbook is kept for redo. When state is written, it is exported to a
 * temporary file whose bytes are stored with a length prefix, and readState rebuilds the workbook
 * from those bytes.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.clipboard.CellCopier;
import com.fenlerel.office.excel.clipboard.ThrowingCallback;
import com.fenlerel.office.excel.chart.biff.XlsExporter;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.k;

public class PasteCommand extends SaveCellsRangeCommand {

	/**
	 * Clipboard workbook owned by this command; clear releases it with mG(1).
	 */
	at _clipbook;
	ExcelViewer _excelViewer;
	int _selectedRows = 0;
	int _selectedCols = 0;

	public void pasteAt(ExcelViewer excelViewer, at clipbook,
			am sheet, int row, int col, int selectedRows, int selectedCols) {

		_selectedRows = selectedRows;
		_selectedCols = selectedCols;

		am clipSheet = clipbook.LB(0);
		d clipSelection = clipSheet.bSh();

		// Offsets from the clip selection's first row and column to the paste point. For example,
		// a selection starting at row 7 pasted at row 5 gives shiftRows -2.
		int shiftRows = row - clipSelection.bDa();
		int shiftCols = col - clipSelection.bCd();

		int shiftTop = clipSheet.bSc();
		int shiftLeft = clipSheet.bSi();

		int shiftBottom = am.bRY();
		int shiftRight = am.bRZ();

		// For a negative shift, the moved block starts at -shift, so firstRow + shiftRows is 0;
		// with shiftRows -2, firstRow is 2.
		int firstCol = shiftCols < 0 ? -shiftCols : 0;
		int firstRow = shiftRows < 0 ? -shiftRows : 0;

		// Contents are shifted only when the offset is nonzero and bTs (rows) or bTt (columns)
		// does not hold for the clip selection.
		if (!clipSelection.bTs() && shiftRows != 0)
			clipSheet.a(firstRow, shiftTop, shiftRows,
					false, false, false, 0, shiftBottom, true);
		if (!clipSelection.bTt() && shiftCols != 0)
			clipSheet.a(firstCol, shiftLeft, shiftCols,
					false, false, false, 0, shiftRight);

		// The selection is moved by the same amounts so it matches the shifted contents; bTq then
		// gives the target range.
		clipSelection.offset(shiftRows, shiftCols);
		d selection = clipSelection.bTq();
		
		_excelViewer = excelViewer;
		
		// When Xt holds, the target's last column and last row grow with the user's selection. For
		// example, last column 3 with 4 selected columns becomes 3 + 4 - 1 = 6.
		if (clipSelection.Xt()) {
			if (_selectedCols > 1) {				
				selection.HS(selection.bCe() + _selectedCols - 1);
			}
			if (_selectedRows > 1) {
				selection.If(selection.bDb() + _selectedRows - 1);
			}
		}
		
		// The range is captured before finishPaste changes the sheet, so undo holds the pre-paste
		// cells.
		super.captureSelection(excelViewer, sheet, selection);
		finishPaste(excelViewer, clipSheet, sheet, selection);

		_clipbook = clipbook;
	}

	/**
	 * Shared by pasteAt, readState and redo. The copy source is always the clip sheet's own
	 * selection, and the destination is the given range. Afterwards fCo is set on the workbook,
	 * and a notice is shown when bSL is nonzero; errors in that last step are reported, not
	 * thrown.
	 */
	private void finishPaste(ExcelViewer excelViewer, am clipSheet,
			am sheet, d selection) {
		clearPasteRange(sheet, selection);
		
		new CellCopier().copyRange(clipSheet, sheet,
				clipSheet.bSh(), selection);
		
		if (sheet != null)
			try {
				at wbk = sheet.Qb();
				wbk.fCo = true;
				
				if (wbk.bSL() != 0 && excelViewer != null) {
					excelViewer.showMessage(AppResources.StringIds.formula_rec);
				}
			} catch (Throwable ex) {
				if (excelViewer != null) {
					ExceptionReporter.report(excelViewer, ex);
				}
			}
	}

	/**
	 * col1 and col2 hold the row bounds (bDa, bDb) and row1 and row2 hold the column bounds (bCd,
	 * bCe). Rows are clamped to the sheet's bSb..bSc, and rows that do not exist are skipped.
	 */
	private void clearPasteRange(am sheet, d selection) {
		int col1 = selection.bDa();
		int col2 = selection.bDb();
		int row1 = selection.bCd();
		int row2 = selection.bCe();

		int startRow = Math.max(col1, sheet.bSb());
		int endRow = Math.min(col2, sheet.bSc());

		for (int rowIndex = startRow; rowIndex <= endRow; rowIndex++) {
			ai row = sheet.Lr(rowIndex);

			if (row != null) {
				// Without bTt, each existing cell in the column range, clamped to bRI..bRJ, is
				// given null through c, removed from the row and passed to the workbook's B. With
				// bTt, the whole row is removed and bSP is called.
				if (!selection.bTt()) {
					int startCol = Math.max(row1, row.bRI());
					int endCol = Math.min(row2, row.bRJ());
					for (int colIndex = startCol; colIndex <= endCol; colIndex++) {
						j cell = row.Ln(colIndex);
						if (cell != null) {
							cell.c((ah) null);
							row.z(cell);
							sheet.Qb().B(cell);
						}
					}
				} else {
					sheet.b(row);
					sheet.Qb().bSP();
				}
			}
		}
	}

	@Override
	public int getTypeId() {
		return 10;
	}

	@Override
    public void clear() {
    	super.clear();
		if (_clipbook != null) {
			_clipbook.mG(1);
			_clipbook = null;
		}
    }

	@Override
    public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile f) {
		super.readState(excelViewer, workbook, f);
		// writeState stores the superclass state first and the clip bytes after it, so the
		// superclass must read its part before loadClipbook. _workbook, _sheetId and _selection
		// are used after that call.
		am sheet = _workbook.LB(_sheetId);
		
		loadClipbook(workbook, f);
		_excelViewer = excelViewer;
		finishPaste(excelViewer, _clipbook.LB(0), sheet, _selection);
	}

	private void loadClipbook(at workbook, RandomAccessFile f) {
		try {
			// Any leftover temp file is deleted, and exactly the prefixed number of bytes is
			// copied into it. For example, 20000 bytes arrive in reads of 8196, 8196 and 3608, and
			// a stream ending early throws EOFException.
			File clipFile = workbook.sb("pastecmd.tmp");
			clipFile.delete();
			RandomAccessFile clipRaFile = new RandomAccessFile(clipFile, "rw");

			try {
				int length = f.readInt();
				byte[] buffer = new byte[8196];
				while (length > 0) {
					int readCount = f.read(buffer, 0, Math.min(buffer.length, length));
					if (readCount == -1)
						throw new EOFException();
					clipRaFile.write(buffer, 0, readCount);
					length -= readCount;
				}
			} finally {
				clipRaFile.close();
			}
			
			try {
				// The four checked open failures are wrapped in RuntimeException; sc is called
				// with the same temp name whether or not opening succeeds.
				k clipPoiFs = new k(new RandomAccessFile(clipFile, "rw"));
				_clipbook = new at(clipPoiFs, null, null, null, workbook.bSS(), false);
			} catch (POIFSException e) {
				throw new RuntimeException(e);
			} catch (UnsupportedCryptographyException e) {
				throw new RuntimeException(e);
			} catch (UnsupportedFileFormatException e) {
				throw new RuntimeException(e);
			} catch (PasswordInvalidException e) {
				throw new RuntimeException(e);
			} finally {
				workbook.sc("pastecmd.tmp");
			}
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	@Override
    public void writeState(RandomAccessFile f) {
		super.writeState(f);
		saveClipbook(f);
	}

	private void saveClipbook(RandomAccessFile f) {
		try {
			File clipFile = _clipbook.sb("pastecmd.tmp");
			XlsExporter expt = new XlsExporter(
					new ThrowingCallback(), _clipbook, null, 0,
					null);

			expt.export(clipFile);
			RandomAccessFile clipRaFile = new RandomAccessFile(clipFile, "r");
			try {
				// Length prefix as an int, followed by the whole exported file copied until end of
				// file.
				f.writeInt((int) clipRaFile.length());
				byte[] buffer = new byte[8196];
				for (;;) {
					int readCount = clipRaFile.read(buffer);
					if (readCount == -1)
						break;
					f.write(buffer, 0, readCount);
				}
			} finally {
				clipRaFile.close();

				_clipbook.sc("pastecmd.tmp");
			}
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}

	}

	@Override
    public void redo() {
		super.redo();
		// Re-applies the paste from the kept clipboard workbook onto the range the superclass
		// holds.
		am sheet = _workbook.LB(_sheetId);
		
		finishPaste(_excelViewer, _clipbook.LB(0), sheet, _selection);
	}

	// rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
		throw (T) th;
	}

}
