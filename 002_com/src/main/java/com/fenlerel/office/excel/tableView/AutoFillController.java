/*
 * Runs one auto-fill session on a sheet. The constructor copies the selection into both source and
 * target, opens an action mode and builds an AutoFillHandle that reports drags back here through
 * AutoFillListener. Ending a drag on the handle calls onStart, which runs the fill, and moving it
 * calls onCancel, which undoes it. autoFillActive tracks whether a fill is applied, and clear
 * tears the session down.
 */
package com.fenlerel.office.excel.tableView;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.commands.AutoFillCommand;
import com.fenlerel.office.excel.ui.AutoFillModeCallback;

import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.j;

public class AutoFillController implements AutoFillHandle.AutoFillListener
{
	/**
	 * Weak, so the session does not keep the viewer alive; getViewer returns null once it is
	 * collected or cleared.
	 */
	private WeakReference<ExcelViewer> _excelViewerRef = null;
	public am _sheet;

	/**
	 * True while autoFillCommand holds an applied fill; undo runs only when it is set.
	 */
	public boolean autoFillActive = false;
	public boolean hintShown = false;
	// selection
	public Selection sourceSelection = new Selection();
	public Selection targetSelection = new Selection();
	// auto-fill command
	public AutoFillCommand autoFillCommand = new AutoFillCommand();
	public ActionMode actionMode;
	public AutoFillHandle handle;

	public ExcelViewer getViewer()
	{
		return _excelViewerRef == null ? null : _excelViewerRef.get();
	}

	public AutoFillController(ExcelViewer viewer, am sheet, Selection selection)
	{
		_excelViewerRef = new WeakReference<ExcelViewer>(viewer);
		_sheet = sheet;
		sourceSelection.copyFrom(selection);
		targetSelection.copyFrom(selection);

		AutoFillModeCallback cb = new AutoFillModeCallback(this);
		actionMode = viewer.activity.startActionMode(cb);
		
		final int screenDensity = 80;
		final int handleSize = (int) viewer.getTableView().getUnitConverter().convert(6.1023F, screenDensity);
		final int touchSlopInDP = 20;
		
		handle = new AutoFillHandle(touchSlopInDP, this, handleSize);
	}

	public void clear()
	{
		// Runs first, while the viewer reference still resolves, so the hint view can still be
		// reached.
		hideHint();

		_excelViewerRef.clear();
		_excelViewerRef = null;
		
		_sheet = null;
		sourceSelection = null;
		targetSelection = null;

		autoFillCommand = null;
		handle = null;
		
		if (actionMode != null)
		{
			actionMode.finish();
			actionMode = null;
		}
	}

	public void showAutoFillHint()
	{
		if (hintShown == false)
		{
			// If the viewer or hint view is unavailable the exception is swallowed and hintShown
			// stays false, so a later call retries.
			try
			{
				ExcelViewer mExcelViewer = getViewer();
				TextView hintView = mExcelViewer.getHintView();
				hintView.setText(R.string.auto_fill_menu);
				hintView.setVisibility(View.VISIBLE);
				
				hintShown = true;
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Checks the inclusive bounds and skips missing rows and cells; a null sheet or selection
	 * gives false.
	 */
	public static boolean hasNonEmptyCells(am sheet, Selection selection)
	{
		if (sheet == null || selection == null)
		{
			return false;
		}

		for (int r = selection.top; r <= selection.bottom; ++r)
		{
			ai row = sheet.Lr(r);
			if (row == null)
				continue;

			for (int c = selection.left; c <= selection.right; ++c)
			{
				j cell = row.Ln(c);
				if (cell != null)
				{
					if (cell.bOC() != null)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onCancel()
	{
		if (autoFillActive == true)
		{
			try
			{
				autoFillCommand.undo();
				autoFillActive = false;
				
				getViewer().getTableView().refreshView();
			}
			catch (Throwable e)
			{
			}
		}
	}

	@Override
	public void hideHint()
	{
		if (hintShown == true)
		{
			try
			{
				ExcelViewer mExcelViewer = getViewer();
				TextView hintView = mExcelViewer.getHintView();
				
				hintView.setVisibility(View.GONE);
				
				hintShown = false;
			}
			catch (Throwable e)
			{
			}
		}
	}

	@Override
	public void onStart()
	{
		try
		{
			ExcelViewer mExcelViewer = getViewer();
			
			// A target that already holds content is left untouched, and a long toast (duration 1
			// is Toast.LENGTH_LONG) is shown instead.
			if (hasNonEmptyCells(_sheet, targetSelection) == true)
			{
				Context context = mExcelViewer.activity;
				Toast.makeText(context, R.string.sortmerge, 1).show();
			}
			else
			{
				// Undo the earlier fill first so repeated drags replace it rather than stack.
				if (autoFillActive == true)
				{
					autoFillCommand.undo();
					autoFillActive = false;
				}
				autoFillCommand.startFill(mExcelViewer, _sheet, sourceSelection, targetSelection);
				autoFillActive = true;
	
				mExcelViewer.getTableView().refreshView();
			}
		}
		catch (Throwable e)
		{
		}
	}
}
