/*
 * Fills and updates the contextual action bar for the spreadsheet viewer. onCreateActionMode
 * inflates the menu, onPrepareActionMode enables undo and redo from the viewer and shows the shape
 * and chart items that fit the active index, clicks go to handleSherlockMenuItem, and ending the
 * mode tells the viewer to clear it. Failures in these callbacks are caught, and only a click
 * failure is reported back through reportError.
 */
package com.fenlerel.office.excel.ui;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources.AppMenus;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.excel.ExcelViewer;

import java.lang.ref.WeakReference;

/**
 * Action bar callbacks for the viewer. It is held weakly, and any call made after the viewer is
 * collected is ignored.
 */
public class ExcelActionModeCallback implements ActionMode.Callback {
	
	WeakReference<ExcelViewer> _excelRef = null;
	
	public ExcelActionModeCallback(ExcelViewer excel) {
		_excelRef = new WeakReference<ExcelViewer>(excel);
	}
	
	private ExcelViewer getExcelViewer() {
		return _excelRef == null ? null : _excelRef.get();
	}

	/**
	 * A failure while handling the item is passed to the viewer's reportError rather than thrown
	 * into the action bar code.
	 */
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		ExcelViewer excel = getExcelViewer();
		if (excel == null)
			return false;
		try	{
			excel.handleSherlockMenuItem(item);
			
		} catch (Throwable t) { excel.reportError(t); }
		return false;
	}

	/**
	 * Returns true only when the menu was inflated; if the viewer is gone or inflation fails, it
	 * returns false.
	 */
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean res = false;
		try	{
			ExcelViewer excel = getExcelViewer();
			excel.getSupportMenuInflater().inflate(AppMenus.excel_action_mode, menu);
			res = true;
		} catch (Throwable t) {}
		
		return res;
	}

	/**
	 * Lets the viewer drop its handle on the finished mode; if the viewer has been collected, the
	 * exception is swallowed.
	 */
	public void onDestroyActionMode(ActionMode mode) {
		try	{
			ExcelViewer excel = getExcelViewer();
			excel.clearActionMode();
		} catch (Throwable t) {}		
	}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		try	{
			ExcelViewer excel = getExcelViewer();
			// activeIndex 1 (a picture) shows its properties and file items, 2 (a chart) its chart
			// dialog; both show the order items; any other value hides them all.
			int activeIndex = excel.getActiveIndex();
			
			boolean showRowStack = false; //index 2
			boolean showSheetStack = false; //index 1
			boolean showColStack = false; //index 1 or 2
			
			if (activeIndex == 1) {
				showRowStack = false;
				showSheetStack = true;
				showColStack = true;
			} else if (activeIndex == 2) {
				showRowStack = true;
				showSheetStack = false;
				showColStack = true;
			} else {
				showRowStack = false;
				showSheetStack = false;
				showColStack = false;
			}
			
			// Each item is looked up afresh on every prepare, so the enabled and visible states
			// follow the viewer's current undo history and active index.
			MenuItem item = menu.findItem(AppViewIds.undo);
			item.setEnabled(excel.canUndo());
			
			item = menu.findItem(AppViewIds.redo);
			item.setEnabled(excel.canRedo());
			
			item = menu.findItem(AppViewIds.menuBringShapeForward);
			item.setVisible(showColStack);
			
			item = menu.findItem(AppViewIds.menuChartDialog);
			item.setVisible(showRowStack);
			
			item = menu.findItem(AppViewIds.menuShapeProperties);
			item.setVisible(showSheetStack);
			
			item = menu.findItem(AppViewIds.menuSendShapeBackward);
			item.setVisible(showColStack);
			
			item = menu.findItem(AppViewIds.menuOpenFileBrowser);
			item.setVisible(showSheetStack);
			
		} catch (Throwable t) {t.printStackTrace();}
		
		return false;
	}

}
