/*
 * Runs an action mode whose custom view is a spinner for the auto-fill type of a TableFilter. The
 * spinner opens at the current type. Picking another position stores it with setType and reruns
 * applyAutoFill. When the mode ends, the table's reference to the mode is cleared and the
 * activity's action mode is dropped.
 */
package com.fenlerel.office.excel.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.excel.tableView.TableFilter;
import com.fenlerel.office.exceptions.ErrorDialogs;

public class AutoFillSpinnerCallback implements AdapterView.OnItemSelectedListener, ActionMode.Callback {

	private TableFilter tableView;
	
	public AutoFillSpinnerCallback(TableFilter tf)
	{
		tableView = tf;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		try 
		{
			View content = LayoutInflater.from(tableView._activity).inflate(AppLayouts.auto_fill_action_mode, null);
			Spinner spn = (Spinner)content.findViewById(AppViewIds.auto_fill_type_spinner);
			// The selection is set before the listener is attached. If the spinner still reports
			// this position later, onItemSelected ignores it because it equals the stored type.
			spn.setSelection(tableView.autoFillHolder._autoFill._type);
			spn.setOnItemSelectedListener(this);
			mode.setCustomView(content);
			return true;
		}
		catch (Throwable th)
		{
			ErrorDialogs.showError(tableView._activity, th);
			// Returning false cancels the action mode after the error is shown.
			return false;
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (tableView._activity != null)
		{
			tableView.autoFillActionMode = null;
			tableView._activity.clearActionMode();
		}
		tableView = null;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// An unchanged position returns early, so applyAutoFill runs only on a real change of
		// type.
		if (position == tableView.autoFillHolder._autoFill._type)
			return;
		
		tableView.autoFillHolder._autoFill.setType(position);
		tableView.applyAutoFill();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {		
	}

};
