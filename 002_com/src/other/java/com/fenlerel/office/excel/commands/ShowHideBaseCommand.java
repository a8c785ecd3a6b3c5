/*
 * Base for commands that show or hide a run of rows or columns; subclasses implement showOrHide
 * and set _bIsRow to choose which. applyVisibilityRange covers begin to end inclusive, so 3 to 5
 * touches three indices, and it calls XM once afterwards, even when begin exceeds end.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public abstract class ShowHideBaseCommand extends ExcelUndoCommand
{
	protected transient at	_workbook;										// the current workbook
	int							_sheetId;
	boolean						_bIsRow;

	public ShowHideBaseCommand()
	{
	}

	@Override
	public void clear()
	{
		this._workbook = null;
	}

	protected void applyVisibilityRange(am sheet, boolean aBvisible, int beginAtIndex, int endAtIndex)
	{
		if (this._bIsRow)
			for (int i = beginAtIndex; i <= endAtIndex; i++)
				applyVisibilityAt(sheet, i, aBvisible);
		else
			for (int i = beginAtIndex; i <= endAtIndex; i++)
				sheet.Z(i, aBvisible);

		sheet.Qb().XM();
	}

	protected void applyVisibilityAt(am sheet, int index, boolean aBvisible)
	{
		ai row = sheet.Lr(index);
		// A missing row is created only when showing; hiding a row that is absent does nothing.
		if (row == null && aBvisible)
			row = sheet.Lo(index);

		if (row != null)
			row.hL(aBvisible);
	}

	public abstract void showOrHide(ExcelViewer excelViewer, am sheet, int beginAtIndex, int endAtIndex,
			boolean bIsRow);
}
