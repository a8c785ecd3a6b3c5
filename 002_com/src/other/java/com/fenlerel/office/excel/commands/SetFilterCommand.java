/*
 * Applies or removes a range filter on one sheet as an undoable command, keeping the sheet's
 * previous filter object so undo can hand it back. applyFilter stores the workbook, a weak viewer
 * reference, the sheet id, the bounds and the flag. It then passes either null or a new aa built
 * from the four bounds to the sheet's c, and schedules a UI refresh. redo rebuilds that filter
 * from the stored fields, undo reinstates the saved one, and readState replays applyFilter from
 * what writeState stored.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class SetFilterCommand extends ExcelUndoCommand
{
	/**
	 * Weak, so the command does not keep the viewer alive; once it is collected getViewer returns
	 * null and refreshes are skipped.
	 */
	private WeakReference<ExcelViewer>	_excelRef;
	private int							_leftCol;
	private int							_topRow;
	private int							_rightCol;
	private int							_bottomRow;
	/**
	 * Holds the flag after applyFilter's range checks, so redo and writeState see the forced value
	 * rather than the caller's.
	 */
	private boolean						_nullFilter;
	private at							_workbook;
	private int							_sheetId;
	/**
	 * The filter the sheet held when this command last applied; undo passes it back to c as is,
	 * null included.
	 */
	aa									_oldFilter;

	public SetFilterCommand()
	{
		_workbook = null;
		_sheetId = 0;
		_nullFilter = false;
		_topRow = 0;
		_leftCol = 0;
		_rightCol = 0;
		_bottomRow = 0;
		_oldFilter = null;
		_excelRef = null;
	}

	@Override
	public void clear()
	{
		_workbook = null;
		_oldFilter = null;
	}

	private ExcelViewer getViewer()
	{
		ExcelViewer excelViewer = null;
		if (_excelRef != null)
		{
			try
			{
				excelViewer = _excelRef.get();
			} catch (Throwable e)
			{
			}
		}
		return excelViewer;
	}

	public void applyFilter(ExcelViewer excelViewer, at workbook, am sheet, int leftCol, int topRow, int rightCol, int bottomRow,
			boolean nullFilter)
	{

		_workbook = workbook;
		_excelRef = new WeakReference<ExcelViewer>(excelViewer);
		_sheetId = _workbook.r(sheet);
		_nullFilter = nullFilter;

		_topRow = topRow;
		_leftCol = leftCol;
		_rightCol = rightCol;
		_bottomRow = bottomRow;

		_oldFilter = null;
		try
		{

			// The current filter is captured before being replaced, and q(sheet) is called on it
			// when present.
			_oldFilter = sheet.getFilterManager();
			if (_oldFilter != null)
				_oldFilter.q(sheet);

			// an empty or invalid range removes the filter
			if (topRow == bottomRow)
				_nullFilter = true;
			if (bottomRow < topRow)
				_nullFilter = true;
			if (rightCol < leftCol)
				_nullFilter = true;
			if (topRow < 0 || leftCol < 0)
				_nullFilter = true;
			// With topRow 5 and bottomRow 5 the flag is forced true, but equal columns are not
			// rejected, so leftCol 2 and rightCol 2 over rows 0 to 10 still build a filter.
			if (_nullFilter)
				sheet.c((aa) null);
			else
			{
				aa newFilter = new aa();

				newFilter.KW(_leftCol);
				newFilter.KX(_rightCol);
				newFilter.Ie(_topRow);
				newFilter.If(_bottomRow);
				sheet.c(newFilter);
			}

			refreshOnUiThread();
		} catch (Throwable e)
		{
			if (excelViewer != null)
			{
				ExceptionReporter.report(excelViewer, e);
			}
		}
	}

	private void refreshOnUiThread()
	{
		try
		{
			ExcelViewer excelViewer = getViewer();
			if (excelViewer == null)
				return;
			excelViewer.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						_workbook.bSM();
					} catch (Throwable e1)
					{
					}
					try
					{
						// The viewer is fetched again at run time because it may be gone by then;
						// the resulting exception is swallowed.
						ExcelViewer excelViewer = getViewer();
						excelViewer.refreshTableView();
					} catch (Throwable thr)
					{
					}
				}
			});
		} catch (Throwable e)
		{
		}
	}

	@Override
	public void redo()
	{
		am sheet = null;
		try
		{
			// After clear the workbook is null, so this lookup throws and redo returns untouched.
			sheet = _workbook.LB(_sheetId);
		} catch (Throwable t)
		{
			return;
		}

		try
		{

			this._oldFilter = sheet.getFilterManager();
			if (_oldFilter != null)
				_oldFilter.q(sheet);

			if (_nullFilter)
				sheet.c((aa) null);
			else
			{

				aa newFilter = new aa();

				newFilter.KW(_leftCol);
				newFilter.KX(_rightCol);
				newFilter.Ie(_topRow);
				newFilter.If(_bottomRow);
				sheet.c(newFilter);
			}

			refreshOnUiThread();
		} catch (Throwable e)
		{
		}
	}

	@Override
	public void undo()
	{
		am sheet = null;
		try
		{
			sheet = _workbook.LB(_sheetId);
			sheet.c(_oldFilter);

			if (this._oldFilter != null)
				_oldFilter.a(_workbook, sheet);

			refreshOnUiThread();
		} catch (Throwable e)
		{
		}
	}

	@Override
	public int getTypeId()
	{
		return 28;
	}

	@Override
	public void readState(ExcelViewer parent, at workbook, RandomAccessFile rfile)
	{
		try
		{
			_excelRef = new WeakReference<ExcelViewer>(parent);
			int sheetId = rfile.readInt();
			boolean isNullFilter = rfile.readByte() != 0 ? true : false;
			if (isNullFilter)
				_nullFilter = true;
			else
				_nullFilter = false;

			_leftCol = rfile.readInt();
			_topRow = rfile.readInt();
			_rightCol = rfile.readInt();
			_bottomRow = rfile.readInt();

			at wb = workbook;
			am sheet = wb.LB(sheetId);

			// Replaying the apply also recaptures the sheet's filter at load time as the undo
			// target.
			applyFilter(parent, wb, sheet, _leftCol, _topRow, _rightCol, _bottomRow, _nullFilter);
			
		}
		catch (Throwable t)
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
			// write(int) stores one byte, so a record is 21 bytes: sheet id, flag, then left, top,
			// right, bottom, in the order readState reads them.
			rfile.write(_nullFilter ? 1 : 0);

			rfile.writeInt(_leftCol);
			rfile.writeInt(_topRow);
			rfile.writeInt(_rightCol);
			rfile.writeInt(_bottomRow);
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
