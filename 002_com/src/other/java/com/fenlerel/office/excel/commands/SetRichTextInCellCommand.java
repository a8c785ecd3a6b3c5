/*
 * Writes rich text into one cell as an undoable command, keeping the cell's record from before and
 * after the write so undo and redo can put either back. setRichText finds or creates the row and
 * cell and records bOT().bBg() on each side of d(new ah(text)). It then calls B and bSL on the
 * workbook, showing formula_rec when bSL returns non-zero. writeState serialises sheet, row,
 * column and text; readState rebuilds the text and replays setRichText.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.c;
import org.apache.poi.hssf.record.h;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;

public class SetRichTextInCellCommand extends ExcelUndoCommand
{
	/**
	 * Nulled by clear; redo and undo dereference it, so they need setRichText or readState to have
	 * run since.
	 */
	protected transient at _workbook; // the current workbook
	int _sheetId;

	private int _rowId;
	private int _colId;
	CellValueRecordInterface _oldRecord;
	CellValueRecordInterface _newRecord;
	h _text;

	public SetRichTextInCellCommand()
	{
		this._workbook = null;
		_sheetId = 0;
	}

	@Override
	public void clear()
	{
		this._workbook = null;
	}

	public void setRichText(ExcelViewer excelViewer, am sheet, int row, int col, h text)
	{
		this._workbook = sheet.Qb();
		_sheetId = _workbook.r(sheet);
		this._rowId = row;
		this._colId = col;
		this._text = text;

		// When Lr yields null, Lo supplies the row, and Ln and Lk do the same for the cell, so an
		// empty position still gets a cell to write into.
		ai hssfRow = sheet.Lr(_rowId);
		if (hssfRow == null)
		{
			hssfRow = sheet.Lo(_rowId);
		}

		j sheetCell = hssfRow.Ln(_colId);
		if (sheetCell == null)
		{
			sheetCell = hssfRow.Lk(_colId);
		}

		this._oldRecord = sheetCell.bOT().bBg();

		sheetCell.d(new ah(text));

		this._newRecord = sheetCell.bOT().bBg();

		// Only B and bSL are guarded here; a failure earlier in the method propagates to the
		// caller.
		try
		{
			at workbook = sheet.Qb();

			workbook.B(sheetCell);
			int status = sheet.Qb().bSL();
			if (status != 0 && excelViewer != null)
				excelViewer.showMessage(AppResources.Strings.formula_rec);

		} catch (Throwable e)
		{
            if (excelViewer != null)
            {
            	ExceptionReporter.report(excelViewer, e);
            }
        }
	}

	@Override
	public void redo()
	{
		am sheet = _workbook.LB(_sheetId);
		ai hssfRow = sheet.Lr(_rowId);
		if (hssfRow == null)
		{
			hssfRow = sheet.Lo(_rowId);
		}

		j sheetCell = hssfRow.Ln(_colId);
		if (sheetCell == null)
		{
			sheetCell = hssfRow.Lk(_colId);
		}

		// B runs outside the try, so only a bSL failure is swallowed during redo or undo.
		sheetCell.e(this._newRecord.bBg());
		sheet.Qb().B(sheetCell);
		//-- we need to recalculate the formulas that were referencing this cell
		try
		{
			sheet.Qb().bSL();
		} catch (Throwable e1)
		{
		}
	}

	@Override
	public void undo()
	{
		am sheet = _workbook.LB(_sheetId);
		ai hssfRow = sheet.Lr(_rowId);
		if (hssfRow == null)
		{
			hssfRow = sheet.Lo(_rowId);
		}

		j sheetCell = hssfRow.Ln(_colId);
		if (sheetCell == null)
		{
			sheetCell = hssfRow.Lk(_colId);
		}

		sheetCell.e(this._oldRecord.bBg());
		sheet.Qb().B(sheetCell);
		//-- we need to recalculate the formulas that were referencing this cell
		try
		{
			sheet.Qb().bSL();
		} catch (Throwable e1)
		{
		}
	}

	@Override
	public int getTypeId()
	{
		return 16;
	}

	@Override
	public void readState(ExcelViewer parent, at workbook, RandomAccessFile rfile)
	{
		try
		{
			_sheetId = rfile.readInt();

			int rowId = rfile.readInt();

			int colId = rfile.readInt();

			// read text
			int byteCount = rfile.readInt();
			// The text bytes land at offset 2, leaving two bytes ahead of them before bHV runs and
			// h reads the stream; a stored count of 12 gives a 14-byte array.
			byte[] b = new byte[byteCount + 2]; // we add space for header
			rfile.read(b, 2, byteCount);
			c recordInputStream = new c(new ByteArrayInputStream(b));
			recordInputStream.bHV();
			h text = new h(recordInputStream);
			at wb = workbook;
			am sheet = wb.LB(_sheetId);
			setRichText(parent, sheet, rowId, colId, text);
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	@Override
	public void writeState(RandomAccessFile rfile)
	{
		try
		{
			rfile.writeInt(_sheetId);
			rfile.writeInt(_rowId);
			rfile.writeInt(_colId);

			//-- write rich text
			// write dataSize
			h.b b4Size = new h.b();
			// A first a call fills b4Size, whose fpA sizes the buffer the second call writes into;
			// the length goes out before the bytes, matching readState's byteCount.
			this._text.a(b4Size);
			byte[] bytes = new byte[b4Size.fpA];

			this._text.a(b4Size, 0, bytes, false);
			rfile.writeInt(bytes.length);
			rfile.write(bytes);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	// rethrows any exception, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
