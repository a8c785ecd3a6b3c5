package com.fenlerel.office.excel.tableView;

import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.fenlerel.office.R;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.commands.AutoFillCommand;
import com.fenlerel.office.excel.ui.AutoFillSpinnerCallback;

import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.f;

/**
 * One auto-fill session. The cells selected when it starts are the source; the range dragged
 * with the handle is the target. Each drag that ends undoes the fill shown so far and fills the
 * new target, so at most one fill is applied at a time.
 */
public class TableFilter
{
	public ExcelViewer _activity;
	public aj _sheet;

	/** Set while a fill made by autoFillHolder is applied to the sheet. */
	public boolean hasPending = false;
	public Selection sourceSelection = new Selection();
	/** The target range, which the handle resizes. */
	public Selection selection = new Selection();
	/** The fill command; its helper keeps the fill type the action mode shows. */
	public AutoFillCommand autoFillHolder = new AutoFillCommand();
	public ActionMode autoFillActionMode;
	public SelectionResizer selectionResizer;

	public TableFilter(ExcelViewer activity, aj sheet, Selection selection)
	{
		_activity = activity;
		_sheet = sheet;
		sourceSelection.copyFrom(selection);
		this.selection.copyFrom(selection);

		selectionResizer = new FillHandle(20);
		TableView table = activity.getTableView();
		if (table != null && table.getZoom() != null)
		{
			selectionResizer.setMetrics(table.getZoom());
			selectionResizer.setHandleSize(table.getZoom().scaledSize(30, 100));
		}
	}

	/**
	 * Whether the range holds merged cells, which auto fill cannot take as source or target.
	 */
	public static boolean isBlocked(aj sheet, Selection selection)
	{
		if (sheet == null || selection == null)
			return false;

		for (int r = selection.top; r <= selection.bottom; ++r)
		{
			af row = sheet.FJ(r);
			if (row == null)
				continue;

			for (int c = selection.left; c <= selection.right; ++c)
			{
				f cell = row.FF(c);
				if (cell != null && cell.bic() != null)
					return true;
			}
		}
		return false;
	}

	/** Shows the action mode with the fill types. */
	public void start()
	{
		autoFillActionMode = _activity.startActionMode(new AutoFillSpinnerCallback(this));
	}

	/**
	 * Fills the current target with the current fill type, after undoing the fill shown so far.
	 */
	public void applyAutoFill()
	{
		try
		{
			if (isBlocked(_sheet, selection))
			{
				Toast.makeText(_activity, R.string.table_filter_not_allowed, Toast.LENGTH_LONG).show();
				return;
			}
			if (hasPending)
			{
				autoFillHolder.undo();
				hasPending = false;
			}
			autoFillHolder.beginFill(_activity, _sheet, sourceSelection, selection);
			hasPending = true;

			_activity.getTableView().clearCacheAndRedraw();
		}
		catch (Throwable e)
		{
		}
	}

	/** Undoes the fill shown so far, if any. */
	public void commitAll()
	{
		if (hasPending)
		{
			autoFillHolder.undo();
			hasPending = false;
			TableView table = _activity == null ? null : _activity.getTableView();
			if (table != null)
				table.clearCacheAndRedraw();
		}
	}

	/** Ends the session; the command itself is left as it is, since it may be in the undo list. */
	public void clear()
	{
		if (autoFillActionMode != null)
		{
			autoFillActionMode.finish();
			autoFillActionMode = null;
		}
		_sheet = null;
		sourceSelection = null;
		selection = null;
		autoFillHolder = null;
		selectionResizer = null;
	}

	/**
	 * The resize handle of the target. Grabbing the handle corner drags the bottom-right of the
	 * target; moving takes the fill back, and letting go fills the new target.
	 */
	class FillHandle extends SelectionResizer
	{
		FillHandle(int handleSize)
		{
			super(handleSize);
			setActive(true);
		}

		@Override
		public boolean startDrag(int x, int y, TableView table)
		{
			boolean done = super.startDrag(x, y, table);
			if (!done && isInHandle(x, y))
				done = beginFullDrag(table);
			return done;
		}

		@Override
		public boolean continueDrag(int x, int y, TableView table)
		{
			boolean done = super.continueDrag(x, y, table);
			if (done && hasPending)
			{
				autoFillHolder.undo();
				hasPending = false;
			}
			return done;
		}

		@Override
		public boolean endDrag(int x, int y, TableView table, boolean commit)
		{
			boolean done = super.endDrag(x, y, table, commit);
			if (done)
				applyAutoFill();
			return done;
		}
	}
}
