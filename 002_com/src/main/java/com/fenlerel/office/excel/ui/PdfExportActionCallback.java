/*
 * Drives the PDF export action bar: it inflates the given menu, shows two toggle items whose
 * titles follow the helper's scalePending and fitToPage flags, and opens a
 * PermissionResultListener built on the helper for the page settings item. Choosing export clears
 * exportRequested and finishes the mode; however the mode ends, onDestroyActionMode detaches from
 * the helper and calls close with that flag.
 */
package com.fenlerel.office.excel.ui;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.tableView.PagePrintHelper;

public class PdfExportActionCallback implements ActionMode.Callback {

	// stays true unless the export item was chosen; handed to close() when the mode ends
	private boolean exportRequested = true;

	private PagePrintHelper sheetView;
	private int menuRes;

	public PdfExportActionCallback(PagePrintHelper pageSetupActivity, int menuRes) {
		this.sheetView = pageSetupActivity;
		this.menuRes = menuRes;
	}

	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean ret = false;
		try
		{
			// If inflating fails, false is returned, which tells the action mode not to start.
			mode.getMenuInflater().inflate(menuRes, menu);
			ret = true;
		}
		catch (Throwable e)
		{
		}
		return ret;
	}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		boolean ret = false;
		try
		{
			MenuItem mi = menu.findItem(AppResources.IdRes.excel_export_to_pdf_action_bar_gridlines);
			if (mi != null)
			{
				// Titles are set from the flags' current values each time the mode is prepared.
				mi.setTitle(sheetView.scalePending ? AppResources.StringIds.excel_export_to_pdf_action_bar_gridlines :
			 								  AppResources.StringIds.excel_export_to_pdf_action_bar_no_gridlines);
			}
			
			mi = menu.findItem(AppResources.IdRes.excel_export_to_pdf_action_bar_sheet_name);
			if (mi != null)
			{
				mi.setTitle(sheetView.fitToPage ? AppResources.StringIds.excel_export_to_pdf_action_bar_sheet_name :
				 								  AppResources.StringIds.excel_export_to_pdf_action_bar_no_sheet_name);
			}
			ret = true;
		}
		catch (Throwable e)
		{
		}
		return ret;
	}

	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		try
		{
			int codePoint = item.getItemId();
			if (codePoint == AppResources.IdRes.excel_export_to_pdf_action_bar_gridlines)
			{
				// The flag is flipped on the shared helper and the title updated at once, without
				// a menu refresh.
				sheetView.scalePending  = !sheetView.scalePending ;
				item.setTitle(sheetView.scalePending ? AppResources.StringIds.excel_export_to_pdf_action_bar_gridlines :
												  	   AppResources.StringIds.excel_export_to_pdf_action_bar_no_gridlines);
				return true;
			}
			else
			if (codePoint == AppResources.IdRes.excel_export_to_pdf_action_bar_sheet_name)
			{
				sheetView.fitToPage = !sheetView.fitToPage;
				item.setTitle(sheetView.fitToPage ? AppResources.StringIds.excel_export_to_pdf_action_bar_sheet_name :
												    AppResources.StringIds.excel_export_to_pdf_action_bar_no_sheet_name);
				return true;
			}
			else
			if (codePoint == AppResources.IdRes.excel_export_to_pdf_action_bar_page_settings)
			{
                PermissionResultListener cancelLanguageChange = new PermissionResultListener(sheetView);
				cancelLanguageChange.show();
				return true;
			}					
			else
			if (codePoint == AppResources.IdRes.excel_export_to_pdf_action_bar_export)
			{
				exportRequested = false;
				mode.finish();
				return true;
			}
		}
		catch (Throwable e)
		{			
		}
		// Unknown items, and any failure above, report the click as not handled.
		return false;
	}

	public void onDestroyActionMode(ActionMode mode) {
		// The helper reference is cleared after close, so a second destroy call does nothing.
		if(sheetView != null) {
			sheetView.actionMode = null;
			sheetView.close(exportRequested);
			sheetView = null;
		}
	}

}
