/*
 * Action-mode callback that drives an editing session on a PageBreakCache. It inflates the table
 * menu and keeps the titles of two toggle items in line with the cache's selectionChanged and
 * autoRefresh flags. Clicks flip those flags. When the mode ends, it closes the cache, applying
 * the edits unless Cancel was chosen.
 */
package com.fenlerel.office.excel.ui;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources.AppMenus;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;

import com.fenlerel.office.excel.tableView.PageBreakCache;

public class TableActionModeCallback implements ActionMode.Callback {

	/**
	 * Stays true unless Cancel is clicked, so ending the mode any other way applies the edits.
	 */
	private boolean applyEdits = true;
	private PageBreakCache tableView = null;

	public TableActionModeCallback(PageBreakCache tableView) {
		this.tableView = tableView;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		try {
			int id = item.getItemId();
			// Each toggle flips a public flag on the shared cache and renames the item to match.
			if (id == AppViewIds.table_selection_item) {
				tableView.selectionChanged = !tableView.selectionChanged;
				item
						.setTitle(tableView.selectionChanged ? AppStrings.selection_on
								: AppStrings.selection_off);
				return true;
			} else if (id == AppViewIds.table_refresh_item) {
				tableView.autoRefresh = !tableView.autoRefresh;
				item.setTitle(tableView.autoRefresh ? AppStrings.refresh_on
						: AppStrings.refresh_off);
				return true;
			} else if (id == AppViewIds.table_cancel_item) {
				// cancel changes, and close
				applyEdits = false;
				// applyEdits has to be cleared before finish, because finish leads to
				// onDestroyActionMode, which reads it.
				mode.finish();
				return true;
			}
		} catch (Throwable e) {
		}
		// Reached for unhandled items and for any swallowed exception.
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean result = false;
		try {
			ActionMode config = mode;
			if (config != null) {
				MenuInflater inflater = config.getMenuInflater();
				inflater.inflate(AppMenus.table_action_menu, menu);

				result = true;
			}
		} catch (Throwable e) {
		}
		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// tableView is nulled after closing, so a second destroy call does nothing.
		if (tableView != null) {
			tableView.actionMode = null;
			tableView.close(applyEdits);
			tableView = null;
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		boolean result = false;
		try {
			// Items missing from the menu are skipped; result becomes true only if no exception is
			// thrown.
			MenuItem grid = menu.findItem(AppViewIds.table_selection_item);
			if (grid != null) {
				grid.setTitle(tableView.selectionChanged ? AppStrings.selection_on
						: AppStrings.selection_off);
			}

			MenuItem browser = menu.findItem(AppViewIds.table_refresh_item);
			if (browser != null) {
				browser.setTitle(tableView.autoRefresh ? AppStrings.refresh_on
						: AppStrings.refresh_off);
			}
			result = true;
		} catch (Throwable e) {
		}
		return result;
	}
}
