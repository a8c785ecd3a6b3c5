/*
 * Pastes the first sheet of a clipboard workbook into a target range and keeps that clipboard so
 * the paste can be redone and saved. paste shifts the clipboard contents to the destination cell,
 * widens the target over a multi-cell selection, hands the target to captureSelection and then
 * calls applyPaste, which clears the target and copies the clipboard cells in. There is no undo
 * override, so the superclass undo runs; redo calls the superclass first and then pastes again.
 * save writes the superclass data followed by the clipboard exported as a length-prefixed file,
 * and load reads both back in that order and reapplies the paste.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.chart2.OleExporter;
import com.fenlerel.office.excel.clipboard.CellCopier;
import com.fenlerel.office.excel.clipboard.ClipWorkbook;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.k;

public class PasteCommand extends SaveCellsRangeCommand
{
	an _clipbook;

	ExcelViewer _activity;

	/**
	 * Target cells are cleared before copyCells runs, so every paste starts from an emptied range;
	 * afterwards eJu is set, a nonzero bmu result shows the recalc toast, and any failure there is
	 * shown in an error dialog.
	 */
	private void applyPaste(ExcelViewer activity, aj clipSheet, aj sheet, d range)
	{
		clearCells(sheet, range);

		CellCopier copier = new CellCopier();

		copier.copyCells(clipSheet, sheet, clipSheet.blV(), range);

		if (sheet != null)
		{
			try
			{
				an wb = sheet.getWorkbook();
				wb.eJu = true;
				int index = wb.bmu();
				if (index != 0)
				{
					if (activity != null)
					{
						activity.showToastLater(AppResources.AppStrings.recalcMessage);
					}
				}
			}
			catch (Throwable e1)
			{
				if (activity != null)
				{
					ErrorDialogs.showError(activity, e1);
				}
			}
		}
	}

	private void clearCells(aj sheet, d range)
	{
		final int firstRow = range.aXz();
		final int lastRow = range.aXA();
		final int firstCol = range.aWD();
		final int lastCol = range.aWE();

		// The row loop is clamped to the sheet's getFirstRowNum()..getLastRowNum() bounds, so rows outside them are
		// never visited.
		int r0 = Math.max(firstRow, sheet.getFirstRowNum());
		final int r1 = Math.min(lastRow, sheet.getLastRowNum());

		// for every row
		for (; r0 <= r1; ++r0)
		{
			af row = sheet.FJ(r0);

			if (row == null)
				continue;

			// clear the cells of the row inside the range, or the whole row
			if (!range.bmT())
			{
				// Example: for a range over columns 2..9 on a row whose blx and bly give 4..6,
				// only columns 4..6 are visited.
				int col0 = Math.max(firstCol, row.blx());
				final int col1 = Math.min(lastCol, row.bly());

				for (; col0 <= col1; ++col0)
				{
					f cell = row.FF(col0);

					if (cell == null)
						continue;

					cell.c((ae) null);

					row.removeCell(cell);

					sheet.getWorkbook().s(cell);
				}
			}
			else
			{
				sheet.b(row);

				sheet.getWorkbook().bmv();
			}
		}
	}

	/**
	 * Copies an int byte count and then exactly that many bytes into a temp file; the file is
	 * closed before being reopened for k and the an constructor, and nf runs afterwards whether or
	 * not construction succeeded.
	 */
	private void loadClipboard(an wb, RandomAccessFile in) throws IOException
	{
		File tempFile = wb.ne("pastecmd.tmp");
		tempFile.delete();

		RandomAccessFile out = new RandomAccessFile(tempFile, "rw");
		try
		{

		int size = in.readInt();
		byte buf[] = new byte[8196];

		while (size > 0)
		{
			// Example: a size of 10000 first reads up to 8196 bytes, then at most the remaining
			// 1804; a stream that ends before size reaches 0 raises EOFException.
			int len = in.read(buf, 0, (size > buf.length) ? buf.length : size);

			if (len == -1)
			{
				throw new EOFException();
			}

			out.write(buf, 0, len);
			size -= len;
		}

		}
		finally
		{
			out.close();
		}

		try
		{
			k poiFS = new k(new RandomAccessFile(tempFile, "rw"));
			_clipbook = new an(poiFS, null, null, null, wb.bmz(), false);
		}
		catch (POIFSException e)
		{
			// The four checked parse exceptions are rethrown unchecked, so load only needs to
			// declare IOException.
			throw new RuntimeException(e);
		}
		catch (UnsupportedCryptographyException e)
		{
			throw new RuntimeException(e);
		}
		catch (UnsupportedFileFormatException e)
		{
			throw new RuntimeException(e);
		}
		catch (PasswordInvalidException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			wb.nf("pastecmd.tmp");
		}
	}

	/**
	 * Writes the exported file's length as an int followed by its bytes, the layout loadClipboard
	 * reads back; the temp file is closed and nf is called even if copying fails.
	 */
	private void saveClipboard(RandomAccessFile out) throws IOException
	{
		File tempFile = _clipbook.ne("pastecmd.tmp");

		OleExporter exporter = new OleExporter(new ClipWorkbook.NoOpListener(), _clipbook, null, 0, null);

		exporter.exportFile(tempFile);

		RandomAccessFile in = new RandomAccessFile(tempFile, "r");
		try
		{
		out.writeInt((int) in.length());

		byte buf[] = new byte[8196];
		int len;

		while ((len = in.read(buf)) != -1)
		{
			out.write(buf, 0, len);
		}

		}
		finally
		{
			in.close();

			_clipbook.nf("pastecmd.tmp");
		}
	}

	@Override
	public void load(ExcelViewer activity, an wb, RandomAccessFile in) throws IOException
	{
		// super.load must run first: it consumes the superclass data that save wrote ahead of the
		// clipboard bytes, and the lines below read _workbook, _sheetId and _selection.
		super.load(activity, wb, in);

		aj sheet = _workbook.FP(_sheetId);

		loadClipboard(wb, in);

		_activity = activity;

		aj clipSheet = _clipbook.FP(0);

		applyPaste(activity, clipSheet, sheet, _selection);
	}

	// pasting an area into a cell without an area selection
	int _selectedRows = 0;
	int _selectedCols = 0;

	/**
	 * @param clipbook
	 *			- the contents of the clipboard as a workbook
	 * @param rowND
	 *			- the row where the paste is made
	 * @param colND
	 *			- the column where the paste is made
	 */
	public void paste(ExcelViewer activity, an clipbook, aj destSheet, int rowND, int colND, int selectedRows, int selectedCols)
	{
		_selectedRows = selectedRows;
		_selectedCols = selectedCols;

		aj clipSheet = clipbook.FP(0);

		// move the clipboard contents to the target coords
		d range = clipSheet.blV();

		// Example: a clipboard range starting at row 3, column 1 pasted at row 10, column 4 gives
		// offsetY 7 and offsetX 3; pasting at row 0 instead gives offsetY -3 and deltaY 3.
		final int offsetY = rowND - range.aXz();
		final int offsetX = colND - range.aWD();

		final int startRow = clipSheet.getLastRowNum();
		final int startCol = clipSheet.blX();

		final int defW = aj.blM();
		final int defH = aj.blN();

		int deltaX = 0;
		int deltaY = 0;

		if (offsetY < 0)
			deltaY = -offsetY;
		if (offsetX < 0)
			deltaX = -offsetX;

		// The row call on clipSheet is skipped when bmS holds or offsetY is 0, and the column call
		// when bmT holds or offsetX is 0.
		if (!range.bmS() && offsetY != 0)
			clipSheet.a(deltaY, startRow, offsetY, false, false, false, 0, defW, true);
		if (!range.bmT() && offsetX != 0)
			clipSheet.a(deltaX, startCol, offsetX, false, false, false, 0, defH);

		range.offset(offsetY, offsetX);

		d target = range.bmQ();

		_activity = activity;

		// extend the range over the selected rows and columns
		if (range.DY())
		{
			if (_selectedCols > 1)
			{
				target.Cu(target.aWE() + _selectedCols - 1);
			}
			if (_selectedRows > 1)
			{
				target.CF(target.aXA() + _selectedRows - 1);
			}
		}

		// Called before applyPaste, so whatever the superclass captures reflects the cells before
		// this paste.
		super.captureSelection(activity, destSheet, target);

		applyPaste(activity, clipSheet, destSheet, target);

		// Kept only after the paste, for save, redo and clear to use.
		_clipbook = clipbook;
	}

	@Override
	public void save(RandomAccessFile out) throws IOException
	{
		super.save(out);
		saveClipboard(out);
	}

	@Override
	public void clear()
	{
		super.clear();
		// A null clipboard skips the sc call.
		if (_clipbook != null)
		{
			_clipbook.sc(1);
			_clipbook = null;
		}
	}

	@Override
	public void redo()
	{
		// The superclass redo runs first, then the paste is applied again over _selection with the
		// stored viewer and clipboard.
		super.redo();

		aj sheet = _workbook.FP(_sheetId);

		aj clipSheet = _clipbook.FP(0);

		applyPaste(_activity, clipSheet, sheet, _selection);
	}

	@Override
	public int getCommandId()
	{
		return 10;
	}

}
